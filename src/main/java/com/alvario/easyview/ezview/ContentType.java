/*
 * Lists the three kinds of content to display: an automatic choice, text, or an image.
 */
package com.alvario.easyview.ezview;

//========================================================================
// 표시할 컨텐츠 구분: 자동/문자/이미지
//========================================================================
public enum ContentType {
    AUTO, TEXT, IMAGE
}
