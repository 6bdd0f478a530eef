/*
 * Abstract base that gives its subclasses two shared pass-through vertex shaders. Each transforms
 * the position by uMVPMatrix and passes the texture coordinate unchanged to the fragment stage.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;

public abstract class SimplePictureFilter extends PictureFilter {

    /**
     * Both shaders put the vector on the left of the matrix, which GLSL evaluates as multiplying
     * by the transposed matrix.
     */
    protected static final String simpleShaderCode =
    	"attribute vec2 a_texCoord;" +
    	"uniform mat4 uMVPMatrix;" +
    	"varying vec2 v_texCoord;" +
    	"attribute vec4 vPosition;" +
    	"void main() {" +
    	"gl_Position = vPosition * uMVPMatrix;" +
    	"v_texCoord = a_texCoord;" +
    	"}";

    // Same as simpleShaderCode, with GPUImage-style attribute names
    protected static final String simpleGPUlikeShaderCode =
    	"attribute vec4 position;" +
    	"attribute vec4 inputTextureCoordinate;" +
    	"uniform mat4 uMVPMatrix;" +
    	"varying vec2 textureCoordinate;" +
    	"void main()" +
    	"{" +
    	"gl_Position = position* uMVPMatrix;" +
    	"textureCoordinate = inputTextureCoordinate.xy;}";


    public SimplePictureFilter(Context context) {
		super(context);
	}

}
