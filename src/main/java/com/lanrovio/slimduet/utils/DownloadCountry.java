/*
 * Declares an empty class with no fields or methods.
 */
package com.lanrovio.slimduet.utils;

public class DownloadCountry {
}
