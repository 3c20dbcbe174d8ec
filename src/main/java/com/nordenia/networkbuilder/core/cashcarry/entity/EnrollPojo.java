package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;

/** An enrollment on its way through the enroll steps, as kept in EnrollNavegationManager. */
public class EnrollPojo {
	public Totals totals = new Totals();
	public SubmitEnroll submitEnroll = new SubmitEnroll();
}
