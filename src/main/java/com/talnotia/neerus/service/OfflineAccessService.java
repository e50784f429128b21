/*
 * Declares an empty class with no fields or methods.
 */
package com.talnotia.neerus.service;

public class OfflineAccessService {
}
