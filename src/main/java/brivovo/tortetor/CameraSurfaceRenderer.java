/*
 * Draws the camera preview through GLSurfaceView's renderer callbacks and feeds the same frames to
 * a TextureMovieEncoder. onSurfaceCreated builds a full-screen program, an external texture and a
 * SurfaceTexture on it, then posts that SurfaceTexture to the camera handler. Each onDrawFrame
 * latches the newest image, moves the encoder between off, resumed and on to match the requested
 * recording state, and hands it the texture and frame. It then draws the preview with a rotation
 * chosen from the image orientation and orientation hint. The setter methods only store fields
 * that the next onDrawFrame reads, and drawing waits until setCameraPreviewSize has given a
 * positive size.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import brivovo.tortetor.gles.FullFrameRect;
import brivovo.tortetor.gles.Texture2dProgram;

/**
 * Renderer object for our GLSurfaceView.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {

    /**
     * Holds -1 until onSurfaceCreated creates the external texture; the same id backs the
     * SurfaceTexture, is passed to the encoder and is drawn each frame.
     */
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mSTMatrix = new float[16];
    /**
     * Scratch matrix rebuilt from identity on every drawn frame and passed to drawFrame.
     */
    private final float[] curMatrix = new float[16];
    private boolean matrixInit = false;
    private boolean matrixNeedsUpdate = true;
    private Matrix transformMatrix;
    
    /**
     * When false, onDrawFrame adds flipX to the preview matrix; the value also goes into the
     * encoder config when a recording starts.
     */
    private boolean frontFacing = false;
    
    private FullFrameRect mFullScreen;

    /**
     * The incoming size is the camera preview size, -1 while unknown. The video values and both
     * orientations are copied into EncoderConfig only when a recording starts, while the
     * orientations also select the preview rotation on every frame.
     */
    private int mIncomingWidth, mIncomingHeight, videoWidth, videoHeight, videoBitRate, orientationHint, imageOrientation;

    /**
     * Set whenever the preview size or the program changes, so that the next set-up frame passes
     * the size to the current program exactly once.
     */
    private boolean mIncomingSizeUpdated;
    

    private MainActivity.CameraHandler mCameraHandler;

    // encoder / muxer state
    private TextureMovieEncoder mVideoEncoder;
    private String mOutputFile;

    /**
     * RECORDING_RESUMED marks an encoder that was still recording when the surface was recreated:
     * it only needs the new EGL context, not a fresh start.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private static final boolean VERBOSE = false;

    private static final String TAG = "TorteTor";

    /**
     * mNewFilter is the requested filter index (0 to 3) and mCurrentFilter the applied one; a
     * mismatch makes onDrawFrame call updateFilter.
     */
    private int mCurrentFilter;
    private int mNewFilter;
    private int mRecordingStatus;
    /**
     * Requested state set by changeRecordingState; mRecordingStatus is the state the encoder has
     * actually been moved to.
     */
    private boolean mRecordingEnabled;
    private Context context;

    /**
     * Orthographic projection in surface pixels, rebuilt on each surface size change.
     */
    private float[] logoDisplayProjectionMatrix = new float[16];

    /**
     * Prepares the renderer.
     * <p>
     *
     * @param cameraHandler Handler for communicating with UI thread
     * @param movieEncoder  video encoder object
     * @param outputFile    output file for encoded video; forwarded to movieEncoder
     */
    
    CameraSurfaceRenderer(MainActivity.CameraHandler cameraHandler,
                          TextureMovieEncoder movieEncoder, String outputFile, int vidWidth, int vidHeight, int bitRate, int hint, Context con) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: CameraSurfaceRenderer");
        videoWidth = vidWidth;
        videoHeight = vidHeight;
        videoBitRate = bitRate;
        orientationHint = hint;
        context = con;

        mCameraHandler = cameraHandler;

        mVideoEncoder = movieEncoder;
        mOutputFile = outputFile;

        mTextureId = -1;

        // -1 matches no recording state; onSurfaceCreated replaces it with RECORDING_OFF or
        // RECORDING_RESUMED before any frame is drawn, since the switches in onDrawFrame throw on
        // it.
        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mIncomingSizeUpdated = false;
        mIncomingWidth = mIncomingHeight = -1;

        // Starting at -1 against 0 makes the first set-up frame run updateFilter and apply filter
        // 0.
        mCurrentFilter = -1;
        mNewFilter = 0;
    }
    
    /**
     * The video size, bit rate and hint take effect at the next recording start; the orientation
     * and facing change the preview from the next drawn frame on.
     */
    void updateVideoDimensionsAndRotation(int vidWidth, int vidHeight, int bitRate, int hint, int orientation, boolean isFrontFacing) {
        videoWidth = vidWidth;
        videoHeight = vidHeight;
        videoBitRate = bitRate;
        orientationHint = hint;
        imageOrientation = orientation;
        orientationHint = hint;
        matrixNeedsUpdate = true;
        transformMatrix = transformMatrix;
        frontFacing = isFrontFacing;
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     */
    void notifyPausing() {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: NotifyPausing");
        // Released here so onDrawFrame drops frames until onSurfaceCreated builds a new
        // SurfaceTexture and program.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);
            mFullScreen = null;
        }
        // Forgetting the size makes drawing wait for a fresh setCameraPreviewSize call.
        mIncomingWidth = mIncomingHeight = -1;
    }

    void notifyUnPausing() {

    }

    /**
     * Notifies the renderer that we want to stop or start recording.
     */
    void changeRecordingState(boolean isRecording) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ChangeRecordingState");

        // The encoder is started or stopped on the next onDrawFrame, where the EGL context that
        // startRecording shares is current.
        mRecordingEnabled = isRecording;
    }

    void updateOutputFile(String outputVideoFile) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: updateOutputFile");

        // Read only when the next recording starts; a recording already under way keeps its file.
        mOutputFile = outputVideoFile;
    }

    /**
     * This and the other toggle methods forward straight to the encoder without touching GL state
     * here.
     */
    void toggleLogo(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleLogo");
        mVideoEncoder.toggleLogo(toggleStatus);
    }

    void toggleMagnet(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleMagnet");
        mVideoEncoder.toggleMagnet(toggleStatus);
    }

    void toggleProximity(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleProximity");
        mVideoEncoder.toggleProximity(toggleStatus);
    }

    void toggleDictionary(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleDictionary");
        mVideoEncoder.toggleDictionary(toggleStatus);
    }
    
    void toggleSoundWave(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleSoundWave");
        mVideoEncoder.toggleSoundWave(toggleStatus);
    }
    
    void toggleVideo(boolean toggleStatus) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ToggleVideo");
        mVideoEncoder.toggleVideo(toggleStatus);
    }
    
    void changeSkin(int skin) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: ChangeSkin");
        mVideoEncoder.changeSkin(skin);
    }

    void updateSound(int[] sound) {
        // Sound data reaches the encoder only after a drawn frame has started or resumed the
        // recording.
        if(mRecordingStatus == RECORDING_ON) {
            mVideoEncoder.updateSound(sound);
        }
    }

    void triggerProximity(boolean triggerProx) {
        mVideoEncoder.triggerProximity(triggerProx);
    }

    void updateEMF(double emfX, double emfY, double emfZ, double emfTotal, int maxFrames, int emfCountdownTime) {
        mVideoEncoder.updateEMF(new TextureMovieEncoder.EMFSettings(emfX, emfY, emfZ, emfTotal, maxFrames, emfCountdownTime));
    }

    void toggleMagnetAlert(boolean alertState) {
        mVideoEncoder.toggleMagnetAlert(alertState);
    }

    /**
     * Changes the filter that we're applying to the camera preview.
     */
    public void changeFilterMode(int filterMode) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: NewFilterSelected");
        // The encoder learns the filter at once, while the preview program is swapped later by
        // onDrawFrame, where the GL context is current.
        mNewFilter = filterMode;

        mVideoEncoder.changeFilter(mNewFilter);
    }

    /**
     * Updates the filter program.
     */
    private void updateFilter() {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: UpdateFilter");

        Texture2dProgram.ProgramType programType;
        // Maps the index to a shader type, for example 2 gives TEXTURE_EXT_SEPIA; any value
        // outside 0 to 3 throws.
        switch (mNewFilter) {
            case 0:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                break;
            case 1:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case 2:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_SEPIA;
                break;
            case 3:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_LOW_LIGHT;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }

        // Do we need a whole new program?
        if (programType != mFullScreen.getProgram().getProgramType()) {
            try{
                mFullScreen.changeProgram(new Texture2dProgram(programType));
                mIncomingSizeUpdated = true;

                mVideoEncoder.updateFilter(programType, null, 0.0f, mCurrentFilter);
            }
            catch(Exception e) {

            }

        }

        // Also set when the type was unchanged, so onDrawFrame stops calling updateFilter.
        mCurrentFilter = mNewFilter;
    }

    /**
     * Records the size of the incoming camera preview frames.
     */
    void setCameraPreviewSize(int width, int height) {
        TorteTor.print("MainActivity", "CameraSurfaceRenderer: SetCameraPreviewSize");
        mIncomingWidth = width;
        mIncomingHeight = height;
        // Both sizes must be positive before onDrawFrame draws anything.
        mIncomingSizeUpdated = true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        TorteTor.print("MainActivity","CameraSurfaceRenderer: OnSurfaceCreated");

        // A recording that outlived the old surface is resumed with the new context instead of
        // being started again.
        mRecordingEnabled = mVideoEncoder.isRecording();
        if (mRecordingEnabled) {
            TorteTor.print("MainActivity", "RECORDING RESUMED");
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            TorteTor.print("MainActivity", "RECORDING OFF");
            mRecordingStatus = RECORDING_OFF;
        }

        Texture2dProgram program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mFullScreen = new FullFrameRect(program);
        // The new program is the plain one: as at construction, -1 makes the next set-up frame
        // apply the selected filter again.
        mCurrentFilter = -1;

        // The texture must exist before the SurfaceTexture that streams camera images into it.
        mTextureId = mFullScreen.createTextureObject();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfaceTexture = new SurfaceTexture(mTextureId);

    
        // Message what 0 carries the new SurfaceTexture to the camera handler, sent only once the
        // texture is ready.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                0, mSurfaceTexture));

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        TorteTor.print("MainActivity","CameraSurfaceRenderer: OnSurfaceChanged " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);

        // Maps pixel x 0..width and y 0..height to -1..1; on a 1080 by 1920 surface, x 540 lands
        // at 0.
        android.opengl.Matrix.orthoM(logoDisplayProjectionMatrix, 0, 0f, width, 0f, height, -1f, 1f);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Null before onSurfaceCreated and after notifyPausing.
        if(mSurfaceTexture == null) {
            TorteTor.print("MainActivity","Dropping a frame as mSurfaceTexture is null");
            return;
        }

        // Latches the newest camera image into the external texture before both the encoder and
        // the preview use it.
        mSurfaceTexture.updateTexImage();

        // Start, resume or stop the encoder to match the requested recording state.
        // An encoder error stops the recording and is reported to the activity.
        if(mRecordingEnabled && !mVideoEncoder.hasError) {

            // RECORDING_OFF starts the encoder with the current settings and EGL context;
            // RECORDING_RESUMED only hands over the new context; both end in RECORDING_ON.
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            mOutputFile, videoWidth, videoHeight, videoBitRate, orientationHint, imageOrientation, frontFacing, mCurrentFilter, EGL14.eglGetCurrentContext()));
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RESUMED:
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            // An encoder error lands here even while recording is still requested: the message is
            // shown, the error cleared, and any active recording is stopped below.
            if(mVideoEncoder.hasError) {
                ((MainActivity)context).showEncoderError(mVideoEncoder.errorMessage);
                mVideoEncoder.resetErrors();
            }

            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    TorteTor.print(TAG, "STOP recording");
                    if(mVideoEncoder != null) {
                        mVideoEncoder.stopRecording();
                    }

                    mRecordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Set the video encoder's texture name.
        mVideoEncoder.setTextureId(mTextureId);

        // Tell the video encoder thread that a new frame is available.
        mVideoEncoder.frameAvailable(mSurfaceTexture);
       
        // The encoder has already been fed, so recording continues even while the preview waits
        // for its size.
        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
        	// We're not set up yet.
            return;
        }

        // Done here because building a program needs the GL context current.
        if (mCurrentFilter != mNewFilter) {
            TorteTor.print("MainActivity", "UpdateFilter " + mCurrentFilter + " " + mNewFilter);
        	updateFilter();
        }

        if (mIncomingSizeUpdated) {
        	mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
        	mIncomingSizeUpdated = false;
        }

        // Draw the video frame
        mSurfaceTexture.getTransformMatrix(curMatrix);
        android.opengl.Matrix.setIdentityM(curMatrix, 0); 
        // Orientation 90 or 270 with hint 90 gives rotate270, otherwise rotate180. Orientation 0
        // or 180 with hint 90 gives rotate0, otherwise rotate270. Any other orientation keeps the
        // identity.
        if(imageOrientation == 270) {
        	if(orientationHint == 90) {
        		rotate270(curMatrix);        		
           	} else {
           		rotate180(curMatrix);
           	}        	
        } else if(imageOrientation == 90){
        	if(orientationHint == 90) {
         		rotate270(curMatrix);        		
           	} else {
           		rotate180(curMatrix);
           	}  
        } else if(imageOrientation == 0){
        	if(orientationHint == 90) {
        		rotate0(curMatrix);
           	} else {
           		rotate270(curMatrix);
           	}  
        } else if(imageOrientation == 180){
        	if(orientationHint == 90) {
        		rotate0(curMatrix);
           	} else {
           		rotate270(curMatrix);
           	}  
        }        
        
        if(!frontFacing) {
        	// flip image if this is the rear camera
         	flipX(curMatrix);
        }
        
        mFullScreen.drawFrame(mTextureId, curMatrix);
    }
    
    /**
     * Each rotation helper rotates about z and then translates, so the unit texture square maps
     * onto itself.
     */
    private void rotate90(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 90, 0f, 0f, 1f);
    	android.opengl.Matrix.translateM(matrix, 0, 0, -1, 0);	
	}
    
    /**
     * Translating by (-1, -1) and rotating 180° maps (x, y) to (1 − x, 1 − y), so (0,0) goes to
     * (1,1).
     */
    private void rotate180(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 180, 0f, 0f, 1f);
    	android.opengl.Matrix.translateM(matrix, 0, -1, -1, 0);	
	}
    
    /**
     * Translating by (-1, 0) and rotating 270° maps (x, y) to (y, 1 − x): (0,0) goes to (0,1) and
     * (1,0) to (0,0).
     */
    private void rotate270(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 270, 0f, 0f, 1f);
        android.opengl.Matrix.translateM(matrix, 0, -1, 0, 0);
	}
    
    /**
     * Rotating by 0 and translating by 0 leaves the matrix unchanged.
     */
    private void rotate0(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 0, 0f, 0f, 1f);
        android.opengl.Matrix.translateM(matrix, 0, 0, 0, 0); 	
	}    	
    
    /**
     * Rotating 180° about x and translating by (0, -1) maps (x, y) to (x, 1 − y), mirroring the
     * texture vertically.
     */
    private void flipX(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 180, 1f, 0f, 0f);
        android.opengl.Matrix.translateM(matrix, 0, 0, -1, 0); 
	}
    
    private void flipY(float[] matrix) {
    	android.opengl.Matrix.rotateM(matrix, 0, 180, 0f, 1f, 0f);
        android.opengl.Matrix.translateM(matrix, 0, -.5f, -.5f, 0); 
	}
}
