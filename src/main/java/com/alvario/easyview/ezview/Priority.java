/*
 * Two priority levels; the constructor does not keep the number given to each constant.
 */
package com.alvario.easyview.ezview;

public enum Priority {
	NORMAL(0),
	HIGH(1),
	;
	Priority(int code) {}
}
