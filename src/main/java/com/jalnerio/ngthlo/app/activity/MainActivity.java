/*
 * Hosts the radio screen. onCreate attaches a RadioFragment and starts loading page 1 of the
 * channel list with the loading dialog shown. loadData fetches the list on an AsyncTask and, back
 * on the main thread, hands the parsed channels to the fragment; a failed request or malformed
 * JSON only stops the fragment's refresh spinner. Parsing also replaces the application-wide HTV
 * links with those of the response, and a back press stops the fragment's player when it is ready.
 */
package com.jalnerio.ngthlo.app.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalnerio.ngthlo.R;
import com.jalnerio.ngthlo.app.fragment.RadioFragment;
import com.jalnerio.ngthlo.application.MyApplication;
import com.jalnerio.ngthlo.model.ChannelLink;
import com.jalnerio.ngthlo.model.ItemChanel;
import com.jalnerio.ngthlo.network.RemoteFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private RadioFragment radioFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        radioFragment = RadioFragment.newInstance();
        // commitNow attaches the fragment at once, which matters because loadData on the next line
        // calls into radioFragment straight away to show the dialog.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, radioFragment).commitNow();
        loadData(true, 1);
    }

    /* Loads the channel list's page into the radio screen, showing the loading dialog when asked */
    @SuppressLint("StaticFieldLeak")
    public void loadData(final boolean showLoading, int page) {
        if (showLoading) {
            radioFragment.showLoadingDialog();
        }
        // The page number fills the placeholder of the channel_list_url string resource, so page 1
        // gives the first page's address.
        final String url = getString(R.string.channel_list_url, page);
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return new RemoteFetcher().get(url);
            }

            @Override
            protected void onPostExecute(String result) {
                if (showLoading) {
                    radioFragment.dismissLoadingDialog();
                }
                // A null result means the request failed; that case and a JSONException both fall
                // through to stopRefreshing without calling setChannels, while the return after a
                // successful setChannels skips it.
                if (result != null) {
                    try {
                        radioFragment.setChannels(parseChannels(result));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                radioFragment.stopRefreshing();
            }
        };

        task.execute();
    }

    // Reads the channels of the list, and puts its HTV links into MyApplication's
    private ArrayList<ItemChanel> parseChannels(String json) throws JSONException {
        JSONObject list = new JSONObject(json);
        JSONArray channelArray = list.getJSONArray("channels");
        // Both arrays are required: a missing "channels" or "htvLinks" key throws JSONException
        // before any list is built.
        JSONArray htvArray = list.getJSONArray("htvLinks");
        ArrayList<ItemChanel> channels = new ArrayList<>();
        for (int i = 0; i < channelArray.length(); i++) {
            JSONObject channel = channelArray.getJSONObject(i);
            channels.add(new ItemChanel(channel.getString("code"), channel.getString("name"), channel.getString("links")));
        }
        ArrayList<ChannelLink> htvLinks = new ArrayList<>();
        for (int i = 0; i < htvArray.length(); i++) {
            JSONObject link = htvArray.getJSONObject(i);
            htvLinks.add(new ChannelLink(link.getString("keyCode"), link.getString("url")));
        }
        // The shared list is cleared and refilled in place only after both arrays have parsed, so
        // a response that fails partway leaves the previous HTV links as they were.
        MyApplication.getInstance().getHtvLinks().clear();
        MyApplication.getInstance().getHtvLinks().addAll(htvLinks);
        return channels;
    }

    @Override
    public void onBackPressed() {
        // Leaving the app with back stops the radio
        if (radioFragment.isPlayerReady()) {
            radioFragment.stopPlayer();
        }
        super.onBackPressed();
    }
}
