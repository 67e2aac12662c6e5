/*
 * Empty serializable type with no fields or behavior of its own.
 */
package com.galmetra.models;

import java.io.Serializable;

public class AcsrsFullObj implements Serializable{

}
