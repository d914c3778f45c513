// Stand-in for the EasyRefreshLayout library (com.ajguan.library): load-more on or off.
package com.ajguan.library;

public enum LoadModel {
    /** Load-more on: reaching the end of the list asks for the next page. */
    COMMON_MODEL,
    /** Load-more off. */
    NONE
}
