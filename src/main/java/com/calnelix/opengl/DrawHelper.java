package com.calnelix.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.calnelix.ghosthunters.R;
import com.calnelix.utils.Reader;

/**
 * All state is static. init must run on the thread with the current GL context before render draws
 * anything.
 */
public class DrawHelper {

    /**
     * -1 marks the program as not yet built. render draws only when this and every location are
     * non-negative.
     */
    private static int mProgramHandle = -1;
    private static int mMVPMatrixHandle;
    private static int mPositionHandle;
    private static int mColorHandle;
    private static int mTextureUniformHandle;
    private static int mTextureCoordinateHandle;
    private static int mTextureDataHandle = -1;

    private static final int mBytesPerFloat = 4;
    private static final int mPositionDataSize = 3;
    private static final int mColorDataSize = 3;
    private static final int mTexttureCordDataSize = 2;
    /**
     * Interleaved layout: floats 0-2 are position, 6-8 colour and 9-10 texture coordinates. Floats
     * 3-5 are not read here. The stride is 11 * 4 = 44 bytes.
     */
    private static final int mStrideBytes = 44;     // 11 floats per vertex
    private static final int mPositionOffset = 0;
    private static final int mColorOffset = 6;           // RGB starts from 6th float index
    private static final int mTextureCordOffset = 9;   // texture co-ord starts from 9th float index

    private static float[] mProjectionMatrix;
    private static float[] mModelViewMatrix;

    private static DrawObject gDrawObject = new DrawObject();

    private static float[] mMVPMatrix = new float[16];

    private static String TAG = "OpengGL Draw Helper";

    public static void init(Context ctx) {
        // Shader sources come from raw resources in R.raw.
        String vertexShader = Reader.readTextFileFromRawResource(ctx, R.raw.texture_vertex_shader);
        String fragmentShader = Reader.readTextFileFromRawResource(ctx, R.raw.texture_fragment_shader);

        // compile GLSL shader program
        mProgramHandle = Helper.compileProgram(vertexShader, fragmentShader);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        // glGetAttribLocation returns -1 for attributes the program does not actively use, and
        // then render draws nothing.
        mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Color");

        mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");

        Bitmap tex = Helper.createTGABitmap(ctx, "grizzly_01.tga");
        mTextureDataHandle = Helper.loadTexture(tex);

        // Fills gDrawObject in native code. Its return value is not checked, and the vb check in
        // render is the guard.
        ObjLoader.loadObj("grizzly.obj", gDrawObject);
    }

    public static void render(float[] modelViewMatrix, float[] projectionMatrix, String name) {
        //check all the params
        if ( mProgramHandle >= 0 &&
                gDrawObject.vb >= 0 &&
                mMVPMatrixHandle >= 0 &&
                mPositionHandle >= 0 &&
                mColorHandle >= 0 &&
                mTextureUniformHandle >= 0 &&
                mTextureCoordinateHandle >= 0 ) {

            Log.i(TAG, "Drawing object name: " + name);

            float rot = (SystemClock.uptimeMillis() % 10000L) * 0.036f; // rotation step based on time

            float s = 2.5f;

            // Modifies the caller's matrix in place. Because the scale comes first, the later
            // translation is scaled too: with scaleRatio 0.4 the factor is 2.5 * 0.4 = 1.0.
            Matrix.scaleM(modelViewMatrix, 0, s*gDrawObject.scaleRatio, s*gDrawObject.scaleRatio, s*gDrawObject.scaleRatio);

            Matrix.translateM(modelViewMatrix, 0, gDrawObject.xTranslate, gDrawObject.yTranslate, gDrawObject.zTranslate);

            // These keep references to the caller's arrays, not copies.
            mModelViewMatrix = modelViewMatrix;
            mProjectionMatrix = projectionMatrix;

            //render the model
            draw();
        }
    }

    private static void draw()
    {
        // Depth test and culling are turned on only for this draw and turned off at the end, so
        // other drawing is unaffected.
        GLES20.glEnable( GLES20.GL_DEPTH_TEST );
        GLES20.glEnable( GLES20.GL_CULL_FACE );
        // Clear the depth buffer
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT );

        //bind correct buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gDrawObject.vb);

        // Set program handle
        GLES20.glUseProgram(mProgramHandle);

        //bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);

        // Pass in the position information
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, mStrideBytes, mPositionOffset);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Pass in the color information
        GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, mStrideBytes, mColorOffset * mBytesPerFloat);
        GLES20.glEnableVertexAttribArray(mColorHandle);

        // Pass in the texture co-ordinate information
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTexttureCordDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, mTextureCordOffset * mBytesPerFloat);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        // This multiplies the projection matrix by the model-view matrix, and stores the result in the MVP matrix
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);
        // Pass in the combined matrix.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Non-indexed drawing with three vertices per triangle. For example, 1000 triangles means
        // 3000 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, gDrawObject.numOfTriangles * 3); // Triangles * 3 vertices = vertices count

        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
        GLES20.glDisable( GLES20.GL_CULL_FACE );
    }
}
