package com.nordenia.leaplibrary;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230752;
        public static final int activity_vertical_margin = 2131230753;

        public dimen() {
        }
    }

    public static final class drawable {
        public static final int icon = 2130837731;

        public drawable() {
        }
    }

    public static final class id {
        public id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2130903043;
        public static final int main = 2130903124;

        public layout() {
        }
    }

    public static final class string {
        public static final int LFDK_ERROR__ACCOUNTCODE_FORMAT_NOT_CORRECT = 2131099694;
        public static final int LFDK_ERROR__ACCOUNTCODE_IN_USE = 2131099695;
        public static final int LFDK_ERROR__ACCOUNTCODE_REQUIRED = 2131099696;
        public static final int LFDK_ERROR__ACCOUNTNAME_REQUIRED = 2131099697;
        public static final int LFDK_ERROR__ACCOUNTRESOURCE_ONGOING_REQUEST = 2131099698;
        public static final int LFDK_ERROR__ACCOUNT_CODE_NOT_CORRECT = 2131099699;
        public static final int LFDK_ERROR__ACCOUNT_CODE_NOT_EXIST = 2131099700;
        public static final int LFDK_ERROR__ACCOUNT_CODE_NOT_VALID_SEARCH = 2131099701;
        public static final int LFDK_ERROR__ACCOUNT_CODE_REQUIRED = 2131099702;
        public static final int LFDK_ERROR__ACCOUNT_NOT_EXIST = 2131099703;
        public static final int LFDK_ERROR__ACCOUNT_RESOURCE_NOT_FOUND = 2131099704;
        public static final int LFDK_ERROR__ACTIONID_REQUIRED = 2131099705;
        public static final int LFDK_ERROR__ACTION_MOMENT_REQUIRED = 2131099706;
        public static final int LFDK_ERROR__ACTIVATEACCOUNT_ONGOING_REQUEST = 2131099707;
        public static final int LFDK_ERROR__ACTIVATIONKEY_REQUIRED = 2131099708;
        public static final int LFDK_ERROR__ACTIVATION_CODE_NOT_VALID = 2131099709;
        public static final int LFDK_ERROR__ACTIVATION_CODE_REQUIRED = 2131099710;
        public static final int LFDK_ERROR__ACTIVATION_KEY_NOT_VALID = 2131099711;
        public static final int LFDK_ERROR__AGENT_NAME_DUPLICATED = 2131099712;
        public static final int LFDK_ERROR__AGENT_NAME_NOT_NULL = 2131099713;
        public static final int LFDK_ERROR__AGENT_NOT_FOUND = 2131099714;
        public static final int LFDK_ERROR__AGENT_PASSWORD_NOT_MATCH = 2131099715;
        public static final int LFDK_ERROR__ALTERNATIVE_EMAIL_NOT_VALID = 2131099716;
        public static final int LFDK_ERROR__APLLICATION_NOT_REGISTER = 2131099717;
        public static final int LFDK_ERROR__APPLICATIONCODE_REQUIRED = 2131099718;
        public static final int LFDK_ERROR__APPLICATIONCODE_VALUE_MISSING_IN_CONFIG_FILE = 2131099719;
        public static final int LFDK_ERROR__APPLICATIONVERSIONLC_VALUE_MISSING_IN_CONFIG_FILE = 2131099720;
        public static final int LFDK_ERROR__APPLICATION_CODE_REQUIRED = 2131099721;
        public static final int LFDK_ERROR__APPLICATION_NAME_DUPLICATED = 2131099722;
        public static final int LFDK_ERROR__APPLICATION_NAME_NOT_NULL = 2131099723;
        public static final int LFDK_ERROR__APPLICATION_NOT_EXIT_FOR_CODE = 2131099724;
        public static final int LFDK_ERROR__APPLICATION_NOT_FOUND = 2131099725;
        public static final int LFDK_ERROR__APPLICATION_REQUIRED = 2131099726;
        public static final int LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID = 2131099727;
        public static final int LFDK_ERROR__CANCELSUBSCRIPTION_ONGOING_REQUEST = 2131099728;
        public static final int LFDK_ERROR__CANNOT_CURRENT_ACCOUNT_POISONPILL_EXECUTED = 2131099729;
        public static final int LFDK_ERROR__CANNOT_LOGIN_POISONPILL_EXECUTED = 2131099730;
        public static final int LFDK_ERROR__CHANGEPIN_ONGOING_REQUEST = 2131099731;
        public static final int LFDK_ERROR__CHECKVERSION_ONGOING_REQUEST = 2131099732;
        public static final int LFDK_ERROR__COLUMNS_NOT_EXIST = 2131099733;
        public static final int LFDK_ERROR__CONFIRMPIN_IS_NOT_CORRECT = 2131099734;
        public static final int LFDK_ERROR__CONFIRMPIN_IS_REQUIRED = 2131099735;
        public static final int LFDK_ERROR__CONTENT_NOT_DOWNLOAD_UNTIL_HAVE_WIFI_CONNECTION = 2131099736;
        public static final int LFDK_ERROR__CONTEN_REQUIRED = 2131099737;
        public static final int LFDK_ERROR__CORPORATIONID_FORMAT_NOT_CORRECT = 2131099738;
        public static final int LFDK_ERROR__CORPORATION_ID_REQUIRED = 2131099739;
        public static final int LFDK_ERROR__COULD_NOT_CONNECT_SERVER = 2131099740;
        public static final int LFDK_ERROR__CURRECTACCOUNT_REQUIRED = 2131099741;
        public static final int LFDK_ERROR__CURRENCTACOUNT_IS_NOT_ACTIVATED = 2131099742;
        public static final int LFDK_ERROR__CURRENTACCOUNT_IS_NOT_ACTIVATED = 2131099743;
        public static final int LFDK_ERROR__CURRENTACCOUNT_NOT_ACTIVATED = 2131099744;
        public static final int LFDK_ERROR__CURRENTACCOUNT_REQUIRED = 2131099745;
        public static final int LFDK_ERROR__DATABASE_ERROR = 2131099746;
        public static final int LFDK_ERROR__DEALERID_IS_REQUIRED = 2131099747;
        public static final int LFDK_ERROR__DEALER_NAME_DUPLICATED = 2131099748;
        public static final int LFDK_ERROR__DEALER_NAME_NOT_BE_NULL = 2131099749;
        public static final int LFDK_ERROR__DEPARTMENT_FORMAT_NOT_VALID = 2131099750;
        public static final int LFDK_ERROR__DESACTTIVATEACCOUNT_ONGOING_REQUEST = 2131099751;
        public static final int LFDK_ERROR__DEVICEUID_NOT_MATCH_REGISTER = 2131099752;
        public static final int LFDK_ERROR__DEVICE_NOT_EXIST = 2131099753;
        public static final int LFDK_ERROR__DEVICE_PASSWORD_REQUIRED = 2131099754;
        public static final int LFDK_ERROR__DEVICE_REQUIRED = 2131099755;
        public static final int LFDK_ERROR__DEVICE_TYPE_REQUIRED = 2131099756;
        public static final int LFDK_ERROR__DOCUMENT_NOT_EXIST = 2131099757;
        public static final int LFDK_ERROR__DOCUMENT_WAS_EXPIRED = 2131099758;
        public static final int LFDK_ERROR__DOCUMNETID_IS_REQUIRED = 2131099759;
        public static final int LFDK_ERROR__EAMIL_REQUIRED = 2131099760;
        public static final int LFDK_ERROR__EMAIL_FORMAT_NOT_CORRECT = 2131099761;
        public static final int LFDK_ERROR__EMAIL_INVALID = 2131099762;
        public static final int LFDK_ERROR__EMAIL_IN_USE = 2131099763;
        public static final int LFDK_ERROR__EMAIL_REQUIRED = 2131099764;
        public static final int LFDK_ERROR__EMIAL_FORMAT_NOT_VALID_SEARCH = 2131099765;
        public static final int LFDK_ERROR__ENDPOINT_NOT_NULL = 2131099766;
        public static final int LFDK_ERROR__EXTENSION_NOT_NULL = 2131099767;
        public static final int LFDK_ERROR__FEEDID_REQUIRED = 2131099768;
        public static final int LFDK_ERROR__FEEDS_NOT_SYNCHRONIZE_UNTIL_WIFI_CONNECTION = 2131099769;
        public static final int LFDK_ERROR__FEED_IS_NOT_DOCUMENT = 2131099770;
        public static final int LFDK_ERROR__FEED_IS_NOT_MANAGED = 2131099771;
        public static final int LFDK_ERROR__FEED_IS_NOT_TABLE = 2131099772;
        public static final int LFDK_ERROR__FEED_NOT_AVAILABLE = 2131099773;
        public static final int LFDK_ERROR__FEED_NOT_EXIST_OR_NOT_AVAILABLE = 2131099774;
        public static final int LFDK_ERROR__FEED_NOT_FOUND = 2131099775;
        public static final int LFDK_ERROR__FEED_SUBSCRIPTION_EXISTS = 2131099776;
        public static final int LFDK_ERROR__FILE_CONTENT_IS_TOO_BIG = 2131099777;
        public static final int LFDK_ERROR__FIRSTNAME_FORMAT_NOT_CORRECT = 2131099778;
        public static final int LFDK_ERROR__FIRST_NAME_REQUIRED = 2131099779;
        public static final int LFDK_ERROR__GETCLEARANCES_ONGOING_REQUEST = 2131099780;
        public static final int LFDK_ERROR__GETLINKEDACCOUNTPORFILE_ONGOING_REQUEST = 2131099781;
        public static final int LFDK_ERROR__GETMESSAGESTOUSER_ONGOIN_REQUEST = 2131099782;
        public static final int LFDK_ERROR__GETOPENENTRY_ONGOING_REQUEST = 2131099783;
        public static final int LFDK_ERROR__GETTERMURL_ONGOING_REQUEST = 2131099784;
        public static final int LFDK_ERROR__GUID_FORMAT_NOT_CORRECT = 2131099785;
        public static final int LFDK_ERROR__GUID_REQUIRED = 2131099786;
        public static final int LFDK_ERROR__IEP_EXCEPTION = 2131099787;
        public static final int LFDK_ERROR__IEP_NOT_FOUND = 2131099788;
        public static final int LFDK_ERROR__INAVALID_NAME = 2131099789;
        public static final int LFDK_ERROR__INVALID_ACCOUNT_CODE = 2131099790;
        public static final int LFDK_ERROR__INVALID_COLUMN_NAME_ORDER = 2131099791;
        public static final int LFDK_ERROR__INVALID_DEPARTMENT = 2131099792;
        public static final int LFDK_ERROR__INVALID_EMAIL = 2131099793;
        public static final int LFDK_ERROR__INVALID_ORDER_STATEMENT = 2131099794;
        public static final int LFDK_ERROR__INVALID_PIN_MASK = 2131099795;
        public static final int LFDK_ERROR__INVALID_SORT_OPTION_ORDER = 2131099796;
        public static final int LFDK_ERROR__ISDEVICEINUSE_ONGOING_REQUEST = 2131099797;
        public static final int LFDK_ERROR__ISEMAILINUSE_ONGOING_REQUEST = 2131099798;
        public static final int LFDK_ERROR__ITEMID_REQUIRED = 2131099799;
        public static final int LFDK_ERROR__ITEM_CREATION_REQUIRED = 2131099800;
        public static final int LFDK_ERROR__ITS_NOT_DATE_TYPE = 2131099801;
        public static final int LFDK_ERROR__ITS_NOT_DOUBLE_TYPE = 2131099802;
        public static final int LFDK_ERROR__ITS_NOT_FLOAT_TYPE = 2131099803;
        public static final int LFDK_ERROR__ITS_NOT_INT_TYPE = 2131099804;
        public static final int LFDK_ERROR__ITS_NOT_SUSBSCRIBE_THIS_TYPE_FEED = 2131099805;
        public static final int LFDK_ERROR__KEYNAME_NOT_EXIST = 2131099806;
        public static final int LFDK_ERROR__KEY_NAME_REQUIRED = 2131099807;
        public static final int LFDK_ERROR__KEY_REQUIRED = 2131099808;
        public static final int LFDK_ERROR__LANGUAGE_REQUIRED = 2131099809;
        public static final int LFDK_ERROR__LASTNAME_FORMAT_NOT_CORRECT = 2131099810;
        public static final int LFDK_ERROR__LAST_NAME_REQUIRED = 2131099811;
        public static final int LFDK_ERROR__LAST_SYNCHED_REQUIRED = 2131099812;
        public static final int LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED = 2131099813;
        public static final int LFDK_ERROR__LINKED_IEP_NOT_FOUND = 2131099814;
        public static final int LFDK_ERROR__LOCAL_PROFILE_NOR_CONNECTIVITY = 2131099815;
        public static final int LFDK_ERROR__LOGIN_NEEDED = 2131099816;
        public static final int LFDK_ERROR__LOGIN_ONGOING_REQUEST = 2131099817;
        public static final int LFDK_ERROR__MESSAGEID_NOT_CORRECT = 2131099818;
        public static final int LFDK_ERROR__MESSAGEID_REQUIRED = 2131099819;
        public static final int LFDK_ERROR__MESSAGETYPE_NOT_FORMAT_CORRECT = 2131099820;
        public static final int LFDK_ERROR__MESSAGETYPE_NOT_LINKED = 2131099821;
        public static final int LFDK_ERROR__MESSAGETYPE_NOT_NULL = 2131099822;
        public static final int LFDK_ERROR__MESSAGETYPE_REQUIRED = 2131099823;
        public static final int LFDK_ERROR__MESSAGE_NOT_ADDRESSED_CALLER = 2131099824;
        public static final int LFDK_ERROR__MESSAGE_NOT_FOUND = 2131099825;
        public static final int LFDK_ERROR__MESSAGE_SCHEMA_NOT_FOUND = 2131099826;
        public static final int LFDK_ERROR__MESSAGE_TYPE_ALREADY = 2131099827;
        public static final int LFDK_ERROR__MESSAGE_TYPE_NAME_DUPLICATED = 2131099828;
        public static final int LFDK_ERROR__MESSAGE_TYPE_NOT_LINKED = 2131099829;
        public static final int LFDK_ERROR__MFBS_DEFINED = 2131099830;
        public static final int LFDK_ERROR__MOBILE_APPLICATION_VERSION_NOT_FOUND = 2131099831;
        public static final int LFDK_ERROR__MOBLE_APPLICATION_VERSION_DUPLCIATED = 2131099832;
        public static final int LFDK_ERROR__MODEL_NOT_NULL = 2131099833;
        public static final int LFDK_ERROR__MODEL_REQUIRED = 2131099834;
        public static final int LFDK_ERROR__NAME_FORMAT_NOT_VALID_SEARCH = 2131099835;
        public static final int LFDK_ERROR__NEWPIN_NOT_CORRECT = 2131099836;
        public static final int LFDK_ERROR__NEWPIN_REQUIRED = 2131099837;
        public static final int LFDK_ERROR__NEW_SUBSCRIBER_EMAIL_NULL = 2131099838;
        public static final int LFDK_ERROR__NEW_SUBSCRIBER_NULL = 2131099839;
        public static final int LFDK_ERROR__NONTAKENMESSAGESREQUEST_NOT_NULL = 2131099840;
        public static final int LFDK_ERROR__NOT_CONNECT_SERVER = 2131099841;
        public static final int LFDK_ERROR__NOT_ENDPOINT_FOR_COUNTRY = 2131099842;
        public static final int LFDK_ERROR__NOT_INTERNET_CONNECTION = 2131099843;
        public static final int LFDK_ERROR__NOT_TERMS_FOR_LANGUAGE = 2131099844;
        public static final int LFDK_ERROR__NO_DEVICE_IN_USE = 2131099845;
        public static final int LFDK_ERROR__NO_INTERNET_CONNECTION = 2131099846;
        public static final int LFDK_ERROR__NO_LOCAL_PROFILE = 2131099847;
        public static final int LFDK_ERROR__OPERATION_NOT_ALLOWED = 2131099848;
        public static final int LFDK_ERROR__PAGELENGTH_GREATHER_0 = 2131099849;
        public static final int LFDK_ERROR__PAGESTART_GREATHER_EQUAL_0 = 2131099850;
        public static final int LFDK_ERROR__PASSWORDS_NOT_MATCH = 2131099851;
        public static final int LFDK_ERROR__PASSWORD_NOT_ACKNOWLEDGE = 2131099852;
        public static final int LFDK_ERROR__PIN_AND_CONFIRM_NOT_THE_SAME = 2131099853;
        public static final int LFDK_ERROR__PIN_DOES_NOT_MATCH = 2131099854;
        public static final int LFDK_ERROR__PIN_FORMAT_NOT_CORRECT = 2131099855;
        public static final int LFDK_ERROR__PIN_REQUIRED = 2131099856;
        public static final int LFDK_ERROR__POISON_PILL = 2131099857;
        public static final int LFDK_ERROR__PROFILE_CANNOT_BE_NULL = 2131099858;
        public static final int LFDK_ERROR__PROFILE_EMAIL_CANNOT_UPDATE = 2131099859;
        public static final int LFDK_ERROR__PUSH_TOKEN_NOT_EXIST = 2131099860;
        public static final int LFDK_ERROR__PUSH_TOKEN_REQUIRED = 2131099861;
        public static final int LFDK_ERROR__RECOVERPASSWORD_ONGOING_REQUEST = 2131099862;
        public static final int LFDK_ERROR__RELOGIN_ERROR = 2131099863;
        public static final int LFDK_ERROR__REPORTBATCHSIZE_REQUIRED = 2131099864;
        public static final int LFDK_ERROR__REPORTQUEUESIZE_REQUIRED = 2131099865;
        public static final int LFDK_ERROR__REPORT_ACTION_NOT_EMPTY = 2131099866;
        public static final int LFDK_ERROR__REPORT_NOT_NULL = 2131099867;
        public static final int LFDK_ERROR__REQUEST_TIME_OUT = 2131099868;
        public static final int LFDK_ERROR__RESETPASSWORD_ONGOING_REQUEST = 2131099869;
        public static final int LFDK_ERROR__RETRIEVEAVAILABLE_ONGOING_REQUEST = 2131099870;
        public static final int LFDK_ERROR__RETRIEVEFEEDUPDATES_ONGOING_REQUEST = 2131099871;
        public static final int LFDK_ERROR__RETRIEVELASTENTRIES_ONGOING_REQUEST = 2131099872;
        public static final int LFDK_ERROR__RETRIEVESUBSCRIBEDFEEDS_ONGOING_REQUEST = 2131099873;
        public static final int LFDK_ERROR__RETRIVEPROFILE_ONGOING_REQUEST = 2131099874;
        public static final int LFDK_ERROR__ROUNTING_RULE_NOT_FOUND = 2131099875;
        public static final int LFDK_ERROR__SEARCHACCOUNTLINKEDDIRECTORY_ONGOING_REQUEST = 2131099876;
        public static final int LFDK_ERROR__SEARCHOPENDIRECTORY_ONGOING_REQUEST = 2131099877;
        public static final int LFDK_ERROR__SECRET_ANSWER = 2131099878;
        public static final int LFDK_ERROR__SECRET_ANSWER_NOT_CORRECT = 2131099879;
        public static final int LFDK_ERROR__SECRET_QUESTION = 2131099880;
        public static final int LFDK_ERROR__SECRET_QUESTION_FORMAT_NOT_CORRECT = 2131099881;
        public static final int LFDK_ERROR__SENDREPORTACTIONS_ONGOING_REQUEST = 2131099882;
        public static final int LFDK_ERROR__SERVERURL_VALUE_MISSING_IN_CONFIG_FILE = 2131099883;
        public static final int LFDK_ERROR__SETCURRENTACCOUNT_ONGOING_REQUEST = 2131099884;
        public static final int LFDK_ERROR__SETTING_NOT_NULL = 2131099885;
        public static final int LFDK_ERROR__SIBSCRIBER_EMAIL_NOT_CONFIRMED = 2131099886;
        public static final int LFDK_ERROR__SIGNUP_NOT_COMPLETED = 2131099887;
        public static final int LFDK_ERROR__SIGNUP_ONGOING_REQUEST = 2131099888;
        public static final int LFDK_ERROR__STAGED_MESSAGE_NOT_NULL = 2131099889;
        public static final int LFDK_ERROR__SUBSCRIBER_MESSAGE_NOT_NULL = 2131099890;
        public static final int LFDK_ERROR__SUBSCRIBER_NOT_ASSOCIATED_ACCOUNT = 2131099891;
        public static final int LFDK_ERROR__SUBSCRIBER_NOT_FOUND = 2131099892;
        public static final int LFDK_ERROR__SUBSCRIBETOFEED_ONGOING_REQUEST = 2131099893;
        public static final int LFDK_ERROR__TAKE_VALUE_MUST_GRATER = 2131099894;
        public static final int LFDK_ERROR__TOKEN_CODE_REQUIRED = 2131099895;
        public static final int LFDK_ERROR__TYPE_REQUIRED = 2131099896;
        public static final int LFDK_ERROR__UNKWNOW_ERROR = 2131099897;
        public static final int LFDK_ERROR__UPDATELINKEDACCOUNTPROFILE_ONGOING_REQUEST = 2131099898;
        public static final int LFDK_ERROR__UPDATEPROFILE_ONGOING_REQUEST = 2131099899;
        public static final int LFDK_ERROR__UPDATE_REQUIRED = 2131099900;
        public static final int LFDK_ERROR__VALIDATEACTIVATIONCODE_ONGOING_REQUEST = 2131099901;
        public static final int LFDK_ERROR__VALUE_REQUIRED = 2131099902;
        public static final int LFDK_ERROR__WRONG_ANSWER = 2131099903;
        public static final int app_name = 2131099911;
        public static final int hello = 2131100602;
        public static final int lib_name = 2131100305;

        public string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361794;

        public style() {
        }
    }

    public R() {
    }
}
