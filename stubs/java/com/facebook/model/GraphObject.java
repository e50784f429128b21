// Stand-in for the Facebook Android SDK 3's GraphObject (outside library, a sign-in service): the
// properties of an object that a Graph request returned.
package com.facebook.model;

public interface GraphObject {

    Object getProperty(String propertyName);
}
