/*
 * Holds a parsed RSS channel as LiveData. setFeedUrl must be called before fetchFeed, which hands
 * that URL to a new parser and posts the result when parsing finishes.
 */
package co.lorrodor.lorrodor.home;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

/**
 * Loads the blog's RSS feed and holds the parsed channel for HomeFragment.
 */
public class MainViewModel extends ViewModel {
    private static final String TAG = "MAIN_VIEW_MODEL";

    /**
     * Exposed read-only through getChannel; it stays empty until a fetch succeeds, and a failed
     * fetch leaves the last value in place.
     */
    private final MutableLiveData<Channel> channel = new MutableLiveData<>();
    private String feedUrl;

    public LiveData<Channel> getChannel() {
        return channel;
    }

    public void setFeedUrl(String url) {
        feedUrl = url;
    }

    public void fetchFeed() {
        // A new parser per call, so each fetchFeed starts an independent load.
        Parser parser = new Parser.Builder().build();
        parser.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(@NonNull Channel result) {
                // Called off the main thread, hence postValue
                channel.postValue(result);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Failures are only logged, and observers receive no new value.
                Log.e(TAG, "Feed could not be loaded", e);
            }
        });
        parser.execute(feedUrl);
    }
}
