package com.ixvatro.efa.util;

/**
 * Two values returned together by one method.
 */
public class TwoReturnValues<A, B> {

	public A firstValue;

	public B secondValue;

	public TwoReturnValues() {
	}

	public TwoReturnValues(A firstValue, B secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
