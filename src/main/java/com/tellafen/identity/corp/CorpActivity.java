/*
 * A class with no fields, methods or behavior.
 */
package com.tellafen.identity.corp;

public class CorpActivity {
}
