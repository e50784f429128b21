// Stand-in for the Facebook Android SDK 3's GraphUser (outside library, a sign-in service): a
// Graph user; getBirthday() is "MM/dd/yyyy".
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    String getUsername();

    String getBirthday();
}
