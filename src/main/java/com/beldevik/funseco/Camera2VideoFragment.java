/*
 * Records a video of at most 40 s with the camera2 API and a MediaRecorder, then passes the file's
 * path to FragmentPublicarVideoTuit. abrirCamara is tried when the texture surface appears, on
 * resume and after the permission reply, and it returns at once until the surface exists, the
 * permissions are granted and no camera is open. Once the camera opens, iniciarSesion builds a
 * preview-only session. A record tap prepares grabadora, closes that session and builds a second
 * one that also feeds the recorder's surface, starting the recorder once that session is
 * configured. Whether grabadora is null is the recording state that the button reads, and stopping
 * releases everything before the publish screen replaces this one.
 */
package com.beldevik.funseco;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records a new video-tuit with the camera2 API and MediaRecorder: a preview, one button that
 * starts and stops the recording, and at most 40 s, the same limit as a video chosen from the
 * gallery. The file is kept in the app's storage and, on stop, FragmentPublicarVideoTuit opens
 * with it.
 */
public class Camera2VideoFragment extends Fragment {

    /**
     * Both are needed: the camera for the picture and the microphone for the audio track that
     * grabadora records from MIC, and abrirCamara checks both before opening.
     */
    private static final String[] PERMISOS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int PERMISOS_VIDEO = 1;
    /**
     * In milliseconds for setMaxDuration: 40000 ms is 40 s, after which onInfo stops the
     * recording.
     */
    private static final int DURACION_MAXIMA = 40000;

    View rootView;
    Context context;
    TextureView vista_previa;
    Button boton_grabar;
    /**
     * Bound to the looper of the thread that constructs the fragment, and passed to the camera and
     * session calls so their callbacks are posted there.
     */
    Handler handler = new Handler();
    /**
     * Wraps the view's SurfaceTexture and is non-null only between onSurfaceTextureAvailable and
     * onSurfaceTextureDestroyed, so abrirCamara waits for it.
     */
    Surface superficie_previa;
    /**
     * Set in onOpened and cleared whenever the device is closed, so null means abrirCamara may
     * open it again.
     */
    CameraDevice camara;
    CameraCaptureSession sesion;
    /**
     * Non-null from iniciarGrabacion until detenerGrabacion or cerrarCamara releases it.
     */
    MediaRecorder grabadora;
    /**
     * Absolute path of the file being recorded, handed to the publish screen on stop.
     */
    String ruta_video;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera2_video, container, false);
        context = getActivity();

        vista_previa = (TextureView) rootView.findViewById(R.id.texture);
        vista_previa.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera can't open before this surface exists, so if onResume ran first, its
                // abrirCamara returned early and this call is the one that opens it.
                superficie_previa = new Surface(surface);
                abrirCamara();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The camera is closed before the surface is dropped, and returning true lets the
                // view release the SurfaceTexture itself.
                cerrarCamara();
                superficie_previa = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        boton_grabar = (Button) rootView.findViewById(R.id.video);
        boton_grabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null grabadora means only the preview is running, so the same button starts
                // the recording or stops it.
                if (grabadora == null) {
                    iniciarGrabacion();
                } else {
                    detenerGrabacion();
                }
            }
        });

        // This only asks for the permissions; the camera is opened from onRequestPermissionsResult
        // once the answer arrives.
        if (!FragmentVideoTuit.hasPermissions(context, PERMISOS)) {
            requestPermissions(PERMISOS, PERMISOS_VIDEO);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The live permission state is checked rather than grantResults, so the camera opens only
        // when both camera and microphone are granted.
        if (FragmentVideoTuit.hasPermissions(context, PERMISOS)) {
            abrirCamara();
        } else {
            Toast.makeText(context, "Se necesitan los permisos de cámara y micrófono", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera that onPause closed; it does nothing while the surface isn't ready or
        // the camera is already open.
        abrirCamara();
    }

    @Override
    public void onPause() {
        // The session, device and recorder are all released before super.onPause, so leaving the
        // screen mid-recording ends that recording with them.
        cerrarCamara();
        super.onPause();
    }

    private void abrirCamara() {
        // An open camera isn't opened twice, a missing surface leaves no preview target, and
        // without permission openCamera would throw SecurityException.
        if (camara != null || superficie_previa == null || !FragmentVideoTuit.hasPermissions(context, PERMISOS)) {
            return;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first id the manager lists; an empty list throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            manager.openCamera(manager.getCameraIdList()[0], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    camara = camera;
                    // A session can only be created on an open device, so the preview starts from
                    // this callback.
                    iniciarSesion(false);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Clearing camara lets a later abrirCamara open the device again.
                    camera.close();
                    camara = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    camara = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | ArrayIndexOutOfBoundsException e) {
            Log.e("CAMARA-->", "" + e.getMessage());
            Toast.makeText(context, "No se ha podido abrir la cámara", Toast.LENGTH_LONG).show();
        }
    }

    /** The preview alone, or the preview and the recorder's surface while recording. */
    private void iniciarSesion(final boolean grabar) {
        // The same list gives the session its outputs and, in onConfigured, the request its
        // targets, so the two always match.
        final List<Surface> superficies = new ArrayList<>();
        superficies.add(superficie_previa);
        if (grabar) {
            superficies.add(grabadora.getSurface());
        }
        try {
            camara.createCaptureSession(superficies, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    sesion = session;
                    try {
                        // A recording session asks for the TEMPLATE_RECORD settings, while a
                        // preview-only session asks for TEMPLATE_PREVIEW.
                        CaptureRequest.Builder peticion = camara.createCaptureRequest(grabar ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface superficie : superficies) {
                            peticion.addTarget(superficie);
                        }
                        session.setRepeatingRequest(peticion.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e("CAMARA-->", "" + e.getMessage());
                    }
                    // The recorder is started only after its surface is a target of the repeating
                    // request, and the button then reads as the stop action.
                    if (grabar) {
                        grabadora.start();
                        boton_grabar.setText("Detener");
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Toast.makeText(context, "No se ha podido iniciar la cámara", Toast.LENGTH_LONG).show();
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e("CAMARA-->", "" + e.getMessage());
        }
    }

    /**
     * A tap before onOpened has set camara does nothing.
     */
    private void iniciarGrabacion() {
        if (camara == null) {
            return;
        }
        // The name carries the current milliseconds, so each recording gets its own file in the
        // app's external Movies folder.
        ruta_video = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                "VideoTuit_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        grabadora = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file, size and
        // encoders, then prepare; calling them out of order throws IllegalStateException.
        grabadora.setAudioSource(MediaRecorder.AudioSource.MIC);
        grabadora.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        grabadora.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        grabadora.setOutputFile(ruta_video);
        // 5000000 bit/s at 1280x720 and 30 fps; 40 s at that rate is 200000000 bits, about 25 MB
        // of picture data.
        grabadora.setVideoEncodingBitRate(5000000);
        grabadora.setVideoFrameRate(30);
        grabadora.setVideoSize(1280, 720);
        grabadora.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        grabadora.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        grabadora.setMaxDuration(DURACION_MAXIMA);
        grabadora.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching the 40 s limit ends the recording and opens the publish screen, just as
                // the button does.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    detenerGrabacion();
                }
            }
        });
        try {
            grabadora.prepare();
        } catch (IOException e) {
            Log.e("GRABAR-->", "" + e.getMessage());
            // grabadora goes back to null on failure, so the button stays in its start state and
            // the preview session keeps running.
            grabadora.release();
            grabadora = null;
            return;
        }
        // A session's outputs are fixed when it is created, so the preview session is closed and
        // replaced by one that holds both surfaces.
        sesion.close();
        iniciarSesion(true);
    }

    private void detenerGrabacion() {
        // stop finishes the MP4 file at ruta_video; release and null then return the screen to its
        // not-recording state.
        grabadora.stop();
        grabadora.release();
        grabadora = null;
        // The camera is released here because this screen is replaced next.
        cerrarCamara();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentPublicarVideoTuit fragment = new FragmentPublicarVideoTuit();
        // Set before the transaction, so the publish fragment finds the path when it creates its
        // view.
        fragment.url_video = ruta_video;
        // This goes onto the back stack, so Back from the publish screen returns here and
        // onCreateView runs again.
        fragmentManager.beginTransaction().replace(R.id.content_main, fragment, "PUBLICAR").addToBackStack("menu_fragment").commit();
    }

    /**
     * Closes the session, then the device it runs on, then the recorder, clearing each reference
     * so abrirCamara and the button see a closed, not-recording state.
     */
    private void cerrarCamara() {
        if (sesion != null) {
            sesion.close();
            sesion = null;
        }
        if (camara != null) {
            camara.close();
            camara = null;
        }
        if (grabadora != null) {
            grabadora.release();
            grabadora = null;
        }
    }
}
