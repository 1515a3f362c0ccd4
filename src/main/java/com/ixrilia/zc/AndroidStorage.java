package com.ixrilia.zc;

import android.content.SharedPreferences;

import java.util.Vector;

/**
 * The controller UI's settings, kept in the library's preferences: the connector last connected
 * for each controller id, by its name and URI, and the auto connect setting, on until turned off.
 */
final class AndroidStorage implements IStorage
{
    private final SharedPreferences preferences;

    /**
     * @param preferences the library's preferences (AndroidLibUtil.PREFERENCES).
     */
    AndroidStorage(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public IStreamConnector getLastStreamConnector(int controllerId)
    {
        String uri = preferences.getString("last-uri-" + controllerId, null);
        if (uri == null)
        {
            return null;
        }
        return DeviceFactory.getStreamConnector(preferences.getString("last-name-" + controllerId, null), uri);
    }

    public void setLastStreamConnector(int controllerId, IStreamConnector connector)
    {
        preferences.edit().putString("last-name-" + controllerId, connector.getName())
                .putString("last-uri-" + controllerId, connector.getUri()).commit();
    }

    /**
     * @return null: there is no quick connect list.
     */
    public Vector getQuickStreamConnectorList()
    {
        return null;
    }

    public boolean isAutoConnectEnabled()
    {
        return preferences.getBoolean("auto-connect", true);
    }

    public void setAutoConnectEnabled(boolean enabled)
    {
        preferences.edit().putBoolean("auto-connect", enabled).commit();
    }
}
