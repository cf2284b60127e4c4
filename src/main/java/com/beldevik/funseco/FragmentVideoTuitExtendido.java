package com.beldevik.funseco;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;

public class FragmentVideoTuitExtendido  extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    View rootView;
    Handler mainHandler;
    VideoView myVideoView;
    MediaPlayer mediaPlayer;
    SurfaceView surface;
    Context context;

    public String url_video;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Obtenemos la vista
        rootView = inflater.inflate(R.layout.fragment_videotuitextendido, container, false);

        context = getActivity();

        setHasOptionsMenu(true);

        if (url_video == null || url_video.equals("")) {
            Toast.makeText(context, "No se ha encontrado el video-tuit", Toast.LENGTH_LONG).show();
        } else {
            try {
                myVideoView = (VideoView) rootView.findViewById(R.id.myvideoview);
                MediaController mediacontroller = new MediaController(context);
                mediacontroller.setAnchorView(myVideoView);

                myVideoView.setMediaController(mediacontroller);
                myVideoView.setVideoURI(Uri.parse(url_video));
                myVideoView.requestFocus();
                // Keeps the display awake while this view is on screen, so screen timeout does not
                // cut playback.
                myVideoView.setKeepScreenOn(true);
                myVideoView.start();
            } catch (Exception e) {

                Toast.makeText(context, "No se ha podido reproducir el video-tuit desde la aplicación, probando con un reproductor externo", Toast.LENGTH_LONG).show();
                // Hides the built-in view and tells the user before trying the next step.
                myVideoView.setVisibility(View.GONE);

                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(url_video);
                    // prepare blocks until the stream is ready or fails; an IOException here hands
                    // the address to another app.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(this);
                } catch (IOException e1) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url_video), "video/*");
                    try {
                        // If no installed app handles video, only a message is shown.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(context, "No se ha encontrado un reproductor de video", Toast.LENGTH_LONG).show();
                    }

                    e1.printStackTrace();
                }


                Log.e("ERROR", "" + e.getLocalizedMessage());
                e.printStackTrace();

            }
        }


        return rootView;

    }

    /**
     * Lets go of the fallback player with the view that started it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mediaPlayer is set only when the fallback step ran, hence the null check.
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Starts the stored fallback player once it reports that it is ready.
        mediaPlayer.start();
    }

    // Implement SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the fallback player when its drawing surface goes away.
        mediaPlayer.stop();

    }
}
