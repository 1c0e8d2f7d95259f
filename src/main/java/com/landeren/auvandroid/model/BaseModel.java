/*
 * Empty base type; subclasses inherit only the Serializable marker.
 */
package com.landeren.auvandroid.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
}
