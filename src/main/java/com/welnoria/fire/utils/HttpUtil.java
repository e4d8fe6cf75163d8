/*
 * Declares an empty utility class with no fields or methods.
 */
package com.welnoria.fire.utils;

public class HttpUtil {
}
