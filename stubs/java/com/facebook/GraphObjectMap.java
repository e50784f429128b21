// Part of the stand-in for the Facebook Android SDK 3 (outside library, a sign-in service): a
// Graph object held in a map. standInUser() is the stand-in's own user, read from the class path
// resource com/facebook/facebook-user.properties (keys: id, name, first_name, last_name, username,
// email, gender, birthday).
package com.facebook;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class GraphObjectMap implements GraphUser {

    private static GraphObjectMap standInUser;

    private final Map<String, Object> properties;

    GraphObjectMap(Map<String, Object> properties) {
        this.properties = properties;
    }

    static synchronized GraphObjectMap standInUser() {
        if (standInUser == null) {
            Properties user = new Properties();
            InputStream in = Session.class.getResourceAsStream("facebook-user.properties");
            if (in == null) {
                throw new IllegalStateException("com/facebook/facebook-user.properties is not on the class path");
            }
            try {
                try {
                    user.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            for (String key : user.stringPropertyNames()) {
                map.put(key, user.getProperty(key));
            }
            standInUser = new GraphObjectMap(map);
        }
        return standInUser;
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getFirstName() {
        return (String) properties.get("first_name");
    }

    public String getLastName() {
        return (String) properties.get("last_name");
    }

    public String getUsername() {
        return (String) properties.get("username");
    }

    public String getBirthday() {
        return (String) properties.get("birthday");
    }
}
