/*
 * Keeps DriverPropertyInfo entries in a Hashtable keyed by the upper-cased property name, so
 * lookups ignore case. Positional access walks the table's key enumeration, so index order is the
 * Hashtable's own order, not the order in which properties were added. loadProperties overlays
 * caller-supplied values onto the registered defaults and registers names it does not recognise.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

public class DriverProperties {

    private static String footprint = "$Revision: #1 $";

    private Hashtable propertyInfos;

    public DriverProperties() {
        propertyInfos = new Hashtable();
    }

    public int size() {
        return this.propertyInfos.size();
    }

    public void addProperty(String name, String description, String value,
            String[] choices, boolean isRequired) {
        DriverPropertyInfo driverPropInfo = new DriverPropertyInfo(name, value);
        driverPropInfo.description = description;
        driverPropInfo.choices = choices;
        driverPropInfo.required = isRequired;
        String propName = name;
        // Upper-casing lets addProperty("user", ...) and getProperty("USER") reach the same entry.
        // Adding the same name again, in any case, replaces the earlier entry.
        propName = propName.toUpperCase();
        try {
            propertyInfos.put(propName, driverPropInfo);
        } catch (NullPointerException e) {
        }
    }

    public DriverPropertyInfo getProperty(String name) {
        DriverPropertyInfo propertyInfo = null;
        String propName = name;
        propName = propName.toUpperCase();
        propertyInfo = (DriverPropertyInfo) propertyInfos.get(propName);
        return propertyInfo;
    }

    public DriverPropertyInfo getPropertyAt(int index) {
        DriverPropertyInfo propertyInfo = null;
        String key = null;
        Enumeration propKeys = propertyInfos.keys();
        try {
            // nextElement is called index + 1 times, so index 0 reads the first key. An index at
            // or past size() runs out of keys, and the NoSuchElementException is caught below, so
            // the method returns null.
            for (int i = 0; i < index + 1; i++) {
                key = (String) propKeys.nextElement();
            }

            propertyInfo = getProperty(key);
        } catch (NoSuchElementException noSuchPropException) {

        }
        return propertyInfo;
    }

    public DriverPropertyInfo[] getPropertyInfos() {
        int number = propertyInfos.size();
        DriverPropertyInfo[] propertyInfoArray = new DriverPropertyInfo[number];
        // Each getPropertyAt call restarts the key enumeration from the beginning, so filling the
        // array costs work quadratic in the number of properties.
        for (int i = 0; i < number; i++) {
            propertyInfoArray[i] = getPropertyAt(i);
        }
        return propertyInfoArray;
    }

    public void loadProperties(Properties suppliedProps) {
        if (suppliedProps == null) {
            return;
        }
        Enumeration propertyNames = suppliedProps.keys();
        for (int propNum = 0; propNum < suppliedProps.size(); propNum++) {
            String name = (String) propertyNames.nextElement();
            String value = suppliedProps.getProperty(name);
            DriverPropertyInfo propertyInfo = (DriverPropertyInfo) propertyInfos
                    .get(name.toUpperCase());
            if (propertyInfo != null) {
                // A null or empty value is ignored. A known property keeps its current value, and
                // an unknown name is not registered.
                if (value != null && value.length() > 0) {
                    propertyInfo.value = value;
                }
            } else {
                // Add non-recognized properties
                if (value != null && value.length() > 0) {
                    // Unrecognised names are registered with an empty description, no choices and
                    // required set to false.
                    this.addProperty(name, "", value, null, false);
                }
            }
        }
    }
}
