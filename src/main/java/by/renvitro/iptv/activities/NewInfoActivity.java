/*
 * Shows one movie's details, fetched by the id in the intent extras, and lets the user play or
 * report it. onCreate hides the content and starts LoadMovieTask. Its onPostExecute hides the
 * progress view and then either binds the parsed Channel through bindMovie or shows an error
 * toast. The three AsyncTasks share one pattern: call a DeltaClient method with the stored token,
 * pass the reply through Crypto.decrypt, parse it as JSON and branch on its boolean "success"
 * field, keeping the "error" text for the toast on failure. Play and report each read the movie id
 * again from the launching intent.
 */
package by.renvitro.iptv.activities;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.ConfigPrefs;
import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.PlayerUtils;
import by.renvitro.iptv.model.Channel;
import by.smartbox.player.R;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewInfoActivity extends AppCompatActivity {

    /**
     * Builds the only intent this activity expects. Both extras should be set, because a missing
     * or zero id makes onCreate finish at once.
     */
    public static Intent createIntent(Context context, long id, String name) {
        Intent intent = new Intent(context, NewInfoActivity.class);
        intent.putExtra(EXTRA_MOVIE_ID, id);
        intent.putExtra(EXTRA_MOVIE_NAME, name);
        return intent;
    }

    /**
     * Extra keys shared by createIntent, onCreate and the places that reread the id from
     * getIntent().
     */
    private static final String EXTRA_MOVIE_ID = "EXTRA_MOVIE_ID";
    private static final String EXTRA_MOVIE_NAME = "EXTRA_MOVIE_NAME";

    private View contentLayout;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_info);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A missing extra reads as 0, so zero doubles as "no movie" and ends the activity before
        // any request is made.
        final long movieId = getIntent().getLongExtra(EXTRA_MOVIE_ID, 0);

        if (movieId == 0) {
            finish();
        } else {
            setTitle(getIntent().getStringExtra(EXTRA_MOVIE_NAME));

            contentLayout = findViewById(R.id.contentLL);
            // The content stays hidden while the progress view shows; bindMovie makes it visible
            // only after all fields are filled.
            contentLayout.setVisibility(View.GONE);
            progressView = findViewById(R.id.progressBar);
            new LoadMovieTask().execute(movieId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Reporting sends the same id through ReportMovieTask; the result only appears as a toast
        // and nothing on screen changes.
        if (item.getItemId() == R.id.action_report) {
            new ReportMovieTask().execute(getIntent().getLongExtra(EXTRA_MOVIE_ID, 0));
        }

        // Both handled cases still fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every detail view from a parsed Channel and must run on the main thread, which
     * onPostExecute provides. Rate and duration at zero or less hide their views instead of
     * showing a number.
     */
    private void bindMovie(final Channel movie) {

        findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is recorded in the background while playback starts at once; a failed
                // record only shows a toast and does not stop the player.
                new RecordPlayTask().execute(getIntent().getLongExtra(EXTRA_MOVIE_ID, 0));

                PlayerUtils.playVideo(v.getContext(), movie.getUrl(), movie.getName());
            }
        });

        ImageView cover = (ImageView) findViewById(R.id.cover);
        Picasso.with(this).load(movie.getImageUrl()).into(cover);
        ((TextView) findViewById(R.id.name)).setText(movie.getName());
        ((TextView) findViewById(R.id.year)).setText(movie.getYear());
        ((TextView) findViewById(R.id.genre)).setText(movie.getGenres());
        ((TextView) findViewById(R.id.description)).setText(movie.getDescription());

        // Only a positive rating is shown, for example 7.5 as "7.5"; zero or less hides the view.
        if (movie.getRating() > 0) {
            ((TextView) findViewById(R.id.rate)).setText(String.valueOf(movie.getRating()));
        } else {
            findViewById(R.id.rate).setVisibility(View.GONE);
        }

        // The duration is in minutes, for example 95 shows as "95min". Zero or less hides the
        // field.
        if (movie.getDuration() > 0) {
            ((TextView) findViewById(R.id.duration)).setText(movie.getDuration() + "min");
        } else {
            findViewById(R.id.duration).setVisibility(View.GONE);
        }

        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tells the server that the movie with the given id was played. Success is silent; any
     * failure, including a thrown exception, returns false and toasts errorMessage.
     */
    private class RecordPlayTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * Default message, kept when the call throws before a reply is parsed. A reply with
         * success false replaces it with its "error" text, or an empty string if that field is
         * absent.
         */
        private String errorMessage = "Problema de conexi\u00f3n";
        /**
         * The token is read when the task is constructed on the main thread, not inside
         * doInBackground.
         */
        private String authToken = ConfigPrefs.getToken(NewInfoActivity.this);

        @Override
        protected Boolean doInBackground(Long... params) {

            try {
                String encodedResponse = DeltaClient.sendViewAction(authToken, params[0]);
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                // getBoolean throws if "success" is missing or not a boolean, and the catch below
                // turns that into a false result.
                if (joResponse.getBoolean("success")) {
                    return true;
                } else {
                    errorMessage = joResponse.optString("error");
                }

            } catch (Exception e) {
                Log.log(e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(NewInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches and parses one movie's details. It returns null on any handled failure so that
     * onPostExecute can tell success from error.
     */
    private class LoadMovieTask extends AsyncTask<Long, Void, Channel> {

        private String errorMessage = "Problema de conexi\u00f3n";
        private String authToken = ConfigPrefs.getToken(NewInfoActivity.this);

        @Override
        protected Channel doInBackground(Long... params) {

            Channel movie = null;

            try {
                String encodedResponse = DeltaClient.getContentDetails(authToken, params[0]);
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                if (joResponse.getBoolean("success")) {
                    JSONArray jaData = joResponse.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array throws
                    // JSONException, and the task then returns null.
                    JSONObject joMovie = jaData.getJSONObject(0);

                    movie = new Channel();
                    movie.setId(joMovie.getLong("id"));
                    movie.setName(joMovie.getString("name"));
                    movie.setDescription(joMovie.getString("description"));
                    // year, rate, duration and genres are optional: a null or absent value leaves
                    // that Channel field unset. name, description, img_url and url are read with
                    // getString and throw when missing.
                    if (!joMovie.isNull("year")) {
                        movie.setYear(joMovie.getString("year"));
                    }
                    if (!joMovie.isNull("rate")) {
                        movie.setRating(joMovie.optDouble("rate"));
                    }
                    if (!joMovie.isNull("duration")) {
                        movie.setDuration(joMovie.optInt("duration"));
                    }
                    if (!joMovie.isNull("genres")) {
                        JSONArray jaGenres = joMovie.getJSONArray("genres");
                        StringBuilder sb = new StringBuilder();
                        // Genres are joined with a bare comma, so ["Drama","Comedy"] becomes
                        // "Drama,Comedy" and an empty array gives an empty string.
                        for (int i = 0; i < jaGenres.length(); i++) {
                            if (i > 0) sb.append(',');
                            sb.append(jaGenres.getString(i));
                        }
                        movie.setGenres(sb.toString());
                    }
                    // Both URLs are percent-decoded as UTF-8 before Picasso and the player use
                    // them.
                    movie.setImageUrl(URLDecoder.decode(joMovie.getString("img_url"), "utf-8"));
                    movie.setUrl(URLDecoder.decode(joMovie.getString("url"), "utf-8"));

                } else {
                    errorMessage = joResponse.optString("error");
                }
            } catch (IOException | JSONException e) {
                Log.log(e);
            }

            return movie;
        }

        @Override
        protected void onPostExecute(Channel movie) {
            // The spinner is hidden in both outcomes, so on failure the screen stays empty apart
            // from the toast.
            progressView.setVisibility(View.GONE);

            if (movie != null) {
                bindMovie(movie);
            } else {
                Toast.makeText(NewInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports the movie id through DeltaClient.sendLinkAction and shows a toast in either outcome,
     * unlike RecordPlayTask, which stays silent on success.
     */
    private class ReportMovieTask extends AsyncTask<Long, Void, Boolean> {

        private String errorMessage = "Problema de conexi\u00f3n";
        private String authToken = ConfigPrefs.getToken(NewInfoActivity.this);

        @Override
        protected Boolean doInBackground(Long... params) {

            try {
                String encodedResponse = DeltaClient.sendLinkAction(authToken, params[0]);
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                if (joResponse.getBoolean("success")) {
                    return true;
                } else {
                    errorMessage = joResponse.optString("error");
                }

            } catch (Exception e) {
                Log.log(e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(NewInfoActivity.this, "Inform\u00f3", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NewInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

}
