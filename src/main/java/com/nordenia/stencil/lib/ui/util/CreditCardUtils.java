package com.nordenia.stencil.lib.ui.util;

import android.text.InputFilter;
import android.widget.EditText;

import com.nordenia.networkbuilder.core.propay.entity.TradeMark;

import java.util.regex.Pattern;

/**
 * Credit card utilities class. Contains helper methods for credit card handling.
 */
public class CreditCardUtils {
	
	/**
	 * Enumeration type of card types supported by the application.
	 */
	public enum CardType {
		/** The constant for invalid or not supported card type */
		INVALID,
		/** Visa card type */
		VISA,
		/** Master card type */
		MASTER,
		/** AMEX card type */
		AMEX,
		/** Discovery card type */
		DISCOVER
	}
	
	/** The constant for Visa type used on Cybersource */
	public static final String CYBERSOURCE_VISA = "001";
	/** The constant for MasterCard type used on Cybersource */
	public static final String CYBERSOURCE_MASTER = "002";
	/** The constant for American Express type used on Cybersource */
	public static final String CYBERSOURCE_AMEX = "003";
	/** The constant for Discover type used on Cybersource */
	public static final String CYBERSOURCE_DISCOVER = "004";
	/** The constant for Diners type used on Cybersource */
	public static final String CYBERSOURCE_DINERS = "005";
	/** The constant for JCB type used on Cybersource */
	public static final String CYBERSOURCE_JCB = "006";
	
	/**
	 * ProPay type codes. The max-length setters compare TradeMark.id against these.
	 */
	public static final String PROPAY_VISA = "V";
	public static final String PROPAY_AMEX = "A";
	public static final String PROPAY_MASTER = "M";
	public static final String PROPAY_DISCOVER = "D";	
	
	/**
	 * INVALID maps to "000". A null cardType throws NullPointerException.
	 */
	public static String getCybersourceType(CardType cardType){
		return cardType.equals(CardType.VISA) ? CYBERSOURCE_VISA : 
			   cardType.equals(CardType.MASTER) ? CYBERSOURCE_MASTER : 
			   cardType.equals(CardType.AMEX) ? CYBERSOURCE_AMEX : 
			   cardType.equals(CardType.DISCOVER) ? CYBERSOURCE_DISCOVER : 
		   	   "000";
	}
	
	/**
	 * INVALID yields null, so callers must handle a missing ProPay code.
	 */
	public static String getPropayType(CardType cardType){
		return cardType.equals(CardType.VISA) ? PROPAY_VISA : 
			   cardType.equals(CardType.MASTER) ? PROPAY_MASTER : 
			   cardType.equals(CardType.AMEX) ? PROPAY_AMEX : 
			   cardType.equals(CardType.DISCOVER) ? PROPAY_DISCOVER : 
				null;
	}	
	
	private static final int LAST_UNMASKED_DIGITS = 4; 
	
	private static final int COMMON_CVV2_LENGTH = 3; 
	
	private static final int AMEX_CVV2_LENGTH = 4;
	
	//Prefixes for card types
	private static final String PREFIX_MASTER = "5";     // MasterCard Prefix Length is 16 Total
	/**
	 * Only the first digit is checked. For example, any 15-digit number starting with "3" counts
	 * as AMEX.
	 */
	private static final String PREFIX_VISA = "4";       // Visa Prefix Length is 13 & 16 Total
	private static final String PREFIX_AMEX = "3";       // American Express Prefix Length is 15 Total	
	private static final String PREFIX_DESCOVER = "6";   // Desover Prefix Length is 16 Total
	//Lengths for card types
	private static final int AMEX_LENGTH = 15;
	private static final int VISA_LENGTH1 = 13;
	private static final int VISA_LENGTH2 = 16;
	private static final int MASTER_LENGTH = 16;
	private static final int DISCOVERY_LENGTH = 16;	
	
	
	//Verifies whether the specified string is a number
	private static final Pattern numberRegex = Pattern.compile("\\d+");
	
	/**
	 * Verifies whether the specified credit card number is Visa number.
	 * @param cardnumber The number to verify
	 * @return true - if it is a Visa number, otherwise false
	 */
    public static boolean isVisa(String cardnumber) {
        // Both the 13- and 16-digit lengths are accepted. The test says nothing about digit
        // content or the checksum.
        return ((cardnumber.length() == VISA_LENGTH1 || cardnumber.length() == VISA_LENGTH2) && cardnumber.startsWith(PREFIX_VISA));
    }
    
	/**
	 * Verifies whether the specified credit card number is MasterCard number.
	 * @param cardnumber The number to verify
	 * @return true - if it is a MasterCard number, otherwise false
	 */    
    public static boolean isMaster(String cardnumber) {
        return (cardnumber.length() == MASTER_LENGTH && cardnumber.startsWith(PREFIX_MASTER));
    }    
    
	/**
	 * Verifies whether the specified credit card number is American Express number.
	 * @param cardnumber The number to verify
	 * @return true - if it is American Express number, otherwise false
	 */      
    public static boolean isAmex(String cardnumber) {
        return (cardnumber.length() == AMEX_LENGTH && cardnumber.startsWith(PREFIX_AMEX));
    } 
    
	/**
	 * Verifies whether the specified credit card number is Discovery card number.
	 * @param cardnumber The number to verify
	 * @return true - if it is Discovery card number, otherwise false
	 */     
    public static boolean isDiscover(String cardnumber) {
        return (cardnumber.length() == DISCOVERY_LENGTH && cardnumber.startsWith(PREFIX_DESCOVER));
    }    
    
    /**
     * Get the type of the specified credit card.
     * @param number The credit card number
     * @return The {@link CardType} of the card
     */
    public static CardType getCardType(String number){
    	// The prefixes don't overlap, so the order of tests doesn't change the result. The result
    	// is only a type guess; use isValidCardNumber for the checksum.
    	return isVisa(number) ? CardType.VISA : isMaster(number) ? CardType.MASTER :
    		isAmex(number) ? CardType.AMEX : isDiscover(number) ? CardType.DISCOVER : CardType.INVALID; 
    }
    
    /**
     * Set the maximum length for the specified card type number for the specified {@link EditText}
     * @param editText The {@link EditText} that will be updated
     * @param cardType The card type which maximum length will be used
     */
    public static void setCardNumberMaxLength(EditText editText, TradeMark cardType){
    	// Only the last LengthFilter in the array is replaced. If the EditText has none, nothing
    	// changes and no filter is added.
    	InputFilter[] filters = editText.getFilters();
    	int lengthFilterPosition = -1;
    	for (int i=0; i<filters.length; i++) {
    		if (filters[i] instanceof InputFilter.LengthFilter){
    			lengthFilterPosition = i;
    		}    	
    	}
    	// An unrecognised id leaves the existing limit in place. cardType and its id must not be
    	// null.
    	if(lengthFilterPosition >= 0){
	        if(cardType.id.equals(PROPAY_VISA)){
	        	filters[lengthFilterPosition] = new InputFilter.LengthFilter(VISA_LENGTH2);
	        }else if(cardType.id.equals(PROPAY_MASTER)){
	        	filters[lengthFilterPosition] = new InputFilter.LengthFilter(MASTER_LENGTH);
	        }else if(cardType.id.equals(PROPAY_DISCOVER)){
	        	filters[lengthFilterPosition] = new InputFilter.LengthFilter(DISCOVERY_LENGTH);
	        }else if(cardType.id.equals(PROPAY_AMEX)){
	        	filters[lengthFilterPosition] = new InputFilter.LengthFilter(AMEX_LENGTH);
	        }
	        // setFilters is needed because changing the array in place does not apply the new
	        // filters.
	        editText.setFilters(filters);        
        }
    }
    
    /**
     * Set the maximum security code length for the specified card type for the specified {@link EditText}
     * @param editText The {@link EditText} that will be updated
     * @param cardType The card type which maximum length will be used
     */    
	public static void setSecurityCodeMaxLength(EditText editText, TradeMark cardType) {
		InputFilter[] filters = editText.getFilters();
		int lengthFilterPosition = -1;
		for (int i=0; i<filters.length; i++) {
			if (filters[i] instanceof InputFilter.LengthFilter){
				lengthFilterPosition = i;
			}
		}
		if (lengthFilterPosition >= 0) {
			if (cardType.id.equals(PROPAY_VISA)) {
				filters[lengthFilterPosition] = new InputFilter.LengthFilter(COMMON_CVV2_LENGTH);
			} else if (cardType.id.equals(PROPAY_MASTER)) {
				filters[lengthFilterPosition] = new InputFilter.LengthFilter(COMMON_CVV2_LENGTH);
			} else if (cardType.id.equals(PROPAY_DISCOVER)) {
				filters[lengthFilterPosition] = new InputFilter.LengthFilter(COMMON_CVV2_LENGTH);
			} else if (cardType.id.equals(PROPAY_AMEX)) {
				filters[lengthFilterPosition] = new InputFilter.LengthFilter(AMEX_CVV2_LENGTH);
			}
			editText.setFilters(filters);
		}
	}    
    
	/**
	 * AMEX accepts 3 or 4 digits, and other types accept only 3. For example, AMEX "123" passes
	 * but VISA "1234" fails. securityCode must not be null.
	 */
	public static boolean isValidSecurityCode(CardType type, String securityCode){
		if(type == null || type == CardType.INVALID){
			return false;
		}
		return ((type == CardType.AMEX 
				&& securityCode.length() == AMEX_CVV2_LENGTH) 
				|| securityCode.length() == COMMON_CVV2_LENGTH)
				&& numberRegex.matcher(securityCode).matches();
	}    
	
	//Prevents from instantiation
	private CreditCardUtils(){
		
	}
	
	/**
	 * Masks the specified card number with '*' leaving the last four digits unmasked.     
	 * @param number The card number to mask
	 * @return The masked card 
	 */
	public static String maskNumber(String number){
		// The number needs at least 4 characters, or substring throws. For example, 16 digits give
		// 12 '*' followed by the last 4.
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<number.length()-LAST_UNMASKED_DIGITS; i++){ 
			builder.append('*');	
		}
		builder.append(new String(number.substring(number.length() - LAST_UNMASKED_DIGITS)));

		return builder.toString();
	}
	
	/**
	 * Luhn checksum. Any non-digit, a null input or an empty string makes it return false through
	 * the catch or the zero-sum check.
	 */
	public static boolean isValidCardNumber(String card) {
		String[] strDigits;
		int sum = 0; 
		int sumar;            
		int digit; 
		
		boolean isValid = false;
		
		try {
			int longTarjeta = card.length();
			
			int numeroCar=0;
			// A number whose digits sum to 0 is rejected
			for (int i=0;i<card.length(); i++) {
				numeroCar += Integer.valueOf(""+card.charAt(i));
			}
			if(numeroCar != 0) {
				
				
				strDigits = new String[longTarjeta];
				for (int i=0; i<card.length();i++) {
					strDigits[i] = ""+card.charAt(i);
				}
				
				
				// The loop steps from the rightmost digit in pairs. strDigits[i] is added as is,
				// and strDigits[i-1] is doubled. With an odd length, index 0 is left alone and
				// added undoubled.
				for (int i = strDigits.length -1; i >= 0 ; i = i-2 ) {
					if (i > 0) {
						digit = Integer.valueOf(strDigits[i-1]).intValue();
						sumar = 2 * digit;      
						// A doubled digit above 9 is replaced by the sum of its digits, for
						// example 2*7=14 becomes 1+4=5.
						if (sumar > 9) {
							String sumar2 = ""+sumar;
							int sumar3 = Integer.valueOf(sumar2.substring(0, 1)).intValue();
							int sumar4 = Integer.valueOf(sumar2.substring(1)).intValue();
							sumar = sumar3 + sumar4;
						}
						sum += Integer.valueOf(strDigits[i]).intValue() + sumar;
					} else {
						sum += Integer.valueOf(strDigits[0]).intValue();
					}
				}
				// For example, "18" gives 8 + 2*1 = 10, so it is valid; "19" gives 11, so it is
				// not.
				isValid = (sum % 10 == 0);
			}
			
		} catch (Exception e) { 
			isValid = false;
		}
		
		return isValid;
	}
	
}
