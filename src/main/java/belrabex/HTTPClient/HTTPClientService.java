package belrabex.HTTPClient;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.URL;

/**
 * HTTP requests to hosts on a gateway device's LAN.
 */
public interface HTTPClientService
{
    public HTTPClientServiceResult get(String gatewayMac, URL url);
}
