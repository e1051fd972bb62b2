/*
 * Builds the VoD service URLs once, from the host and a 3D-camera check, then runs blocking GET
 * requests to create assets and check their status. Each reply becomes a response object that
 * carries a State. Public methods check their inputs first and return a BAD_UUID response without
 * any network call when an input is blank. requestVoD maps the HTTP status and exceptions to
 * states: 200 parses the body, 404 gives NOT_FOUND, and any other code gives SERVER_ERROR. Every
 * path hands the caller a response object rather than an exception.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.JsonUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;

import java.io.IOException;

import org.json.JSONException;

/**
 * Vod API facade to execute requests for api-create and api-status.
 */
public class VodFacade {
    private static final String TAG = VodFacade.class.getSimpleName();

    private final String API_CREATE;
    private final String API_STATUS;
    private final Web web;

    public VodFacade(HttpClient httpClient, Hosts hosts) {
        web = new Web(httpClient);
        String host = hosts.vod();
        // The endpoint is fixed here at construction. createRequest checks the same flag again to
        // choose the profile parameter and the response class it parses into.
        if (QikUtil.is3DCameraSupported()) {
            API_CREATE =  host + "api-create?assetId=";
        } else {
            API_CREATE =  host + "api-create-agent?assetId=";
        }

        API_STATUS =  host + "api-status?assetId=";

        QLog.d(TAG, "Created. URLs:");
        QLog.d(TAG, "\tapi-create: " + API_CREATE);
        QLog.d(TAG, "\tapi-status: " + API_STATUS);
    }

    /**
     * Execute api-create for a specified {@code uuid}.
     * @param uuid asset identifier
     * @return {@code VodResponse} object
     */
    public VodResponse createRequest(String uuid) {
        QLog.d(TAG, "Executing 'api-create' for uuid=" + uuid);

        VodResponse response = null;

        if (!StringUtils.isBlank(uuid)) {
            String url = API_CREATE + uuid;

            // Only the 3D variant appends a profile and parses into VodApiCreateResponse.
            // Otherwise the agent URL is used as it is, with VodApiCreateAgentResponse.
            if (QikUtil.is3DCameraSupported()) {
                url += "&profile=mp4-mob-high-3d";
                response = requestVoD(VodApiCreateResponse.class, url, new VodApiCreateResponse());
                QLog.d(TAG, "Received response: " + response);
            } else {
                response = requestVoD(VodApiCreateAgentResponse.class, url, new VodApiCreateAgentResponse());
                QLog.d(TAG, "Received response: " + response);
            }
        } else {
            QLog.w(TAG, "Bad uuid: " + uuid);
            // An agent response instance carries the BAD_UUID state whether or not the camera
            // supports 3D.
            response = new VodApiCreateAgentResponse();
            response.setState(VodResponse.State.BAD_UUID);
        }

        return response;
    }

    /**
     * Execute api-status for a specified {@code uuid}.
     * <b>
     * NOTE: the method blocks the current thread.
     * </b>
     * @param uuid asset identifier
     * @return {@code VodApiStatusResponse} object
     */
    public VodApiStatusResponse statusRequest(String uuid, String profile) {
        QLog.d(TAG, "Executing 'api-status' for uuid='" + uuid + "' and profile='" + profile +"'");

        // Created up front so that a blank input and a failed request both return this object with
        // its state set.
        VodApiStatusResponse response = new VodApiStatusResponse();

        // Both uuid and profile must be non-blank. If either is blank, the result is BAD_UUID with
        // the same log message.
        if (!StringUtils.isBlank(uuid) && !StringUtils.isBlank(profile)) {
            String url = API_STATUS + uuid + "&profile=" + profile;
            response = requestVoD(VodApiStatusResponse.class, url, response);
            QLog.d(TAG, "Received response: " + response);
        } else {
            QLog.w(TAG, "Bad uuid: " + uuid);
            response.setState(VodResponse.State.BAD_UUID);
        }

        return response;
    }

    /**
     * The given instance is the fallback. Only a 200 reply with parseable JSON replaces it with a
     * newly parsed object; every other outcome sets a state on the fallback and returns it.
     */
    private <T extends VodResponse> T requestVoD(Class<T> clazz, String vodUrl, T vodApiResponse) {
        T result = vodApiResponse;

        try {
            Web.Response response = web.get(vodUrl);
            switch (response.getStatusCode()) {
                case 200:
                    QLog.d(TAG, "Received data: " + response.getData());
                    // If parsing throws, result still points at the fallback, which the
                    // JSONException handler marks BAD_JSON.
                    result = JsonUtils.parse(clazz, response.getData());
                    result.setState(VodResponse.State.OK);
                    break;
                case 404:
                    QLog.w(TAG, "Asset not found");
                    result.setState(VodResponse.State.NOT_FOUND);
                    break;
                default:
                    QLog.w(TAG, "Server error");
                    result.setState(VodResponse.State.SERVER_ERROR);
                    break;
            }
        } catch (IOException e) {
            QLog.w(TAG, "HTTP IO Exception", e);
            result.setState(VodResponse.State.HTTP_EXCEPTION);
        } catch (JSONException e) {
            QLog.w(TAG, "Failed to parse JSON", e);
            result.setState(VodResponse.State.BAD_JSON);
        } catch (AccountLoggedOutException e) {
            QLog.d(TAG, "Signed off");
            result.setState(VodResponse.State.BAD_UUID);
        }

        return result;
    }
}
