/*
 * Declares an empty parser class with no fields or methods.
 */
package com.galvaza.carriere2013.parsers;

public class AssetParser {

}
