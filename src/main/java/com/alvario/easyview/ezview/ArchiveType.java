/*
 * Two archive kinds; the constructor does not keep the number given to each constant.
 */
package com.alvario.easyview.ezview;

public enum ArchiveType {
	IMAGE(0),
	ZIP(1),
	;
	ArchiveType(int code) {}
}
