/*
 * Two page scopes, current and all; the constructor does not keep the number given to each
 * constant.
 */
package com.alvario.easyview.ezview;

public enum PageScope {
	PAGE_CUR(0),
	PAGE_ALL(1),
	;
	PageScope(int code) {}
}
