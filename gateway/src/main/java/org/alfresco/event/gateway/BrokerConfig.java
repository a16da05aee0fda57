package org.alfresco.event.gateway;

/**
 * What it takes to reach one broker: its URL and the credentials to log in with.
 */
public class BrokerConfig
{
    private String brokerUrl;
    private String username;
    private String password;

    public String getBrokerUrl()
    {
        return brokerUrl;
    }

    public void setBrokerUrl(final String brokerUrl)
    {
        this.brokerUrl = brokerUrl;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }
}
