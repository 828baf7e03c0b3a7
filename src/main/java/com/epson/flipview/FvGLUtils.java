/*
 * Static helpers for an OpenGL ES 1.x renderer. They detect extensions, build vertex and
 * texture-coordinate arrays, upload bitmaps as power-of-two textures, and render into textures
 * through framebuffer objects. Feature checks read sGLExtensions, so readGLExtensions must fill it
 * before supportGLExtensions, the blend-factor helpers, clearAlpha or the stencil path of
 * offscreen rendering give real answers. Offscreen work runs in one order: a start method saves
 * the framebuffer binding, the projection, the model-view and the viewport, then binds a new
 * framebuffer with a texture attached. endOffScreenRendering restores them in reverse and deletes
 * that framebuffer. The saved states live in static stacks shared by all callers, so every start
 * must be paired with one end.
 */
package com.epson.flipview;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class FvGLUtils {
	
	/**
	 * Power-of-two edge lengths from 8 to 4096. nextPowerOf2 and nearestPowerOf2 return only these
	 * values, and calcTextureResolutionRankGap recognises only these.
	 */
	public static final int TEXTURE_SIZE_4096 = 4096, TEXTURE_SIZE_2048 = 2048,
			TEXTURE_SIZE_1024 = 1024, TEXTURE_SIZE_512 = 512,
			TEXTURE_SIZE_256 = 256, TEXTURE_SIZE_128 = 128,
			TEXTURE_SIZE_64 = 64, TEXTURE_SIZE_32 = 32, TEXTURE_SIZE_16 = 16,
			TEXTURE_SIZE_8 = 8;

	/**
	 * Bounds of the resolution ranks. Going from 4096 down to 128 takes five halvings, which is
	 * where SIZE_OF_RESOLUTION_RANKS comes from.
	 */
	public static final int TEXTURE_SIZE_HIGHEST = TEXTURE_SIZE_4096;
	public static final int TEXTURE_SIZE_LOWEST = TEXTURE_SIZE_128;

	/**
	 * Element count of a 4x4 float matrix, as read by glGetFloatv and used by Matrix4Operation.
	 */
	public static final int MATRIX_SIZE = 16;

	/**
	 * Quads of four x,y,z vertices in triangle-strip order: (x0,1), (x0,0), (x1,1), (x1,0). The
	 * variants cover x 0..1, 0..0.5, 0.5..0.75 and 0.75..0.875, which are the slots
	 * createHorizontalMipmap fills with the 1/2, 1/4 and 1/8 images.
	 */
	public static float[] VERTICES_1_1 = { 0f, 1f, 0f, 0f, 0f, 0f, 1f, 1f, 0f, 1f, 0f, 0f };
	public static float[] VERTICES_1_2 = { 0f, 1f, 0f, 0f, 0f, 0f, 0.5f, 1f, 0f, 0.5f, 0f, 0f };
	public static float[] VERTICES_1_4 = { 0.5f, 1f, 0f, 0.5f, 0f, 0f, 0.75f, 1f, 0f, 0.75f, 0f, 0f };
	public static float[] VERTICES_1_8 = { 0.75f, 1f, 0f, 0.75f, 0f, 0f, 0.875f, 1f, 0f, 0.875f, 0f, 0f };
	/**
	 * Matching u,v pairs for those quads, in the same order: (u0,0), (u0,1), (u1,0), (u1,1). So
	 * v=0 goes with vertex y=1, and each u range equals the x range of the vertex array with the
	 * same suffix.
	 */
	public static float[] TEXTURE_COORDINATE_1_1 = { 0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f };
	public static float[] TEXTURE_COORDINATE_1_2 = { 0f, 0f, 0f, 1f, 0.5f, 0f, 0.5f, 1f };
	public static float[] TEXTURE_COORDINATE_1_4 = { 0.5f, 0f, 0.5f, 1f, 0.75f, 0f, 0.75f, 1f };
	public static float[] TEXTURE_COORDINATE_1_8 = { 0.75f, 0f, 0.75f, 1f, 0.875f, 0f, 0.875f, 1f };

	/**
	 * Represents GL extensions defined in "Khronos OpenGL ES OES Extension
	 * Registry"
	 */
	public enum GLExtension {
		OesSinglePrecision,
		OesMatrixGet,
		OesCompressedEtc1Rgb8Texture,
		OesDepth24,
		OesDepth32,
		OesStencil1,
		OesStencil4,
		OesStencil8,
		OesFramebufferObject,
		OesPackedDepthStencil,
		OesRgb8Rgba8,
		OesBlendFuncSeparate,
		KhrDebug,
	}

	/**
	 * The class has only static members, so no instances are made.
	 */
	private FvGLUtils() {
	};

	/**
	 * Reports whether the device lists OpenGL ES 1.1 or newer. A missing package manager or a
	 * missing feature list gives false.
	 */
	public static boolean hasGL11Feature(Context c) {
		PackageManager manager = c.getPackageManager();
		if (manager == null)
			return false;
		FeatureInfo[] features = manager.getSystemAvailableFeatures();
		if (features == null)
			return false;
		for (FeatureInfo info : features) {
			if (info.name == null) {
				// Only a nameless entry carries the GL ES version: the upper 16 bits hold the
				// major and the lower 16 the minor. So 0x00010001 is 1.1 and passes, 0x00020000 is
				// 2.0 and passes, and 0x00010000 is 1.0 and does not.
				int majorGlEsVersion = (info.reqGlEsVersion & 0xffff0000) >> 16;
				int minorGlEsVersion = (info.reqGlEsVersion & 0x0000ffff);
				if ((majorGlEsVersion >= 2)
						|| ((majorGlEsVersion == 1) && (minorGlEsVersion >= 1))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Projection matrices saved by pushProjectionMatrix. They are kept in Java arrays and used
	 * last-in first-out, by pushing and popping at the list head.
	 */
	private static LinkedList<float[]> sProjectionMatrixStack = new LinkedList<float[]>();
	/**
	 * Extensions recorded by readGLExtensions. Entries are only ever added, never removed, and
	 * every supportGLExtensions check reads this set.
	 */
	private static HashSet<GLExtension> sGLExtensions = new HashSet<GLExtension>();

	/**
	 * Saved blend factors. Each entry has four values when OesBlendFuncSeparate is recorded,
	 * otherwise two.
	 */
	private static LinkedList<int[]> sBlendFuncStack = new LinkedList<int[]>();

	/*
	 * Thresholds between adjacent powers of two, placed at sqrt(2) times the
	 * lower one.
	 */
	private static final int NEAREST_THRESHOLD_8_16 = (int) (8d * Math.sqrt(2d) + 0.5d);
	/**
	 * Each threshold is the lower size times sqrt(2), rounded. For the pairs 8/16 through
	 * 2048/4096 they come to 11, 23, 45, 91, 181, 362, 724, 1448 and 2896.
	 */
	private static final int NEAREST_THRESHOLD_16_32 = (int) (16d * Math.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_32_64 = (int) (32d * Math.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_64_128 = (int) (64d * Math
			.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_128_256 = (int) (128d * Math
			.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_256_512 = (int) (256d * Math
			.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_512_1024 = (int) (512d * Math
			.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_1024_2048 = (int) (1024d * Math
			.sqrt(2d) + 0.5d);
	private static final int NEAREST_THRESHOLD_2048_4096 = (int) (2048d * Math
			.sqrt(2d) + 0.5d);

	/**
	 * Number of ranks from the highest size to the lowest, both included: the gap from 4096 to 128
	 * is 5, so this is 6. It calls a static method that touches no static fields, so field
	 * initialization order does not affect it.
	 */
	public static final int SIZE_OF_RESOLUTION_RANKS = calcTextureResolutionRankGap(
			TEXTURE_SIZE_HIGHEST, TEXTURE_SIZE_LOWEST) + 1;

	/**
	 * Maps a name from the GL_EXTENSIONS string to its constant by exact, case-sensitive match.
	 * Any other name gives null, which readGLExtensions skips. A null name throws
	 * NullPointerException, because equals is called on it.
	 */
	@SuppressWarnings("unused")
	public static GLExtension glExtensionOf(String extName) {
		if (extName.equals("GL_OES_single_precision")) {
			return GLExtension.OesSinglePrecision;
		} else if (extName.equals("GL_OES_matrix_get")) {
			return GLExtension.OesMatrixGet;
		} else if (extName.equals("GL_OES_compressed_ETC1_RGB8_texture")) {
			return GLExtension.OesCompressedEtc1Rgb8Texture;
		} else if (extName.equals("GL_OES_depth24")) {
			return GLExtension.OesDepth24;
		} else if (extName.equals("GL_OES_depth32")) {
			return GLExtension.OesDepth32;
		} else if (extName.equals("GL_OES_stencil1")) {
			return GLExtension.OesStencil1;
		} else if (extName.equals("GL_OES_stencil4")) {
			return GLExtension.OesStencil4;
		} else if (extName.equals("GL_OES_stencil8")) {
			return GLExtension.OesStencil8;
		} else if (extName.equals("GL_OES_framebuffer_object")) {
			return GLExtension.OesFramebufferObject;
		} else if (extName.equals("GL_OES_packed_depth_stencil")) {
			return GLExtension.OesPackedDepthStencil;
		} else if (extName.equals("GL_OES_rgb8_rgba8")) {
			return GLExtension.OesRgb8Rgba8;
		} else if (extName.equals("GL_OES_blend_func_separate")) {
			return GLExtension.OesBlendFuncSeparate;
		} else if (extName.equals("GL_KHR_debug")) {
			return GLExtension.KhrDebug;
		} else {
			return null;
		}
	}

	/**
	 * True only if every given extension was recorded. With no arguments it returns true. Before
	 * readGLExtensions has run, any non-empty query returns false.
	 */
	public static boolean supportGLExtensions(GLExtension... extension) {
		for (GLExtension e : extension) {
			if (!sGLExtensions.contains(e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the space-separated GL_EXTENSIONS string and records each name glExtensionOf knows.
	 * It needs a current GL context. Because the set is never cleared, names recorded from earlier
	 * contexts stay.
	 */
	static void readGLExtensions(GL10 gl) {
		String[] extensions = gl.glGetString(GL10.GL_EXTENSIONS)
				.split(" ");
		for (String extName : extensions) {
			GLExtension e = FvGLUtils.glExtensionOf(extName);
			if (e != null) {
				sGLExtensions.add(e);
			}
		}
	}

	/**
	 * Requires all five listed extensions, at least one depth extension and at least one stencil
	 * extension. The non-short-circuit & and | run every check, and the result is the AND of the
	 * three groups. KhrDebug only triggers a warning and never changes the result.
	 */
	static boolean checkMandatoryGLExtensions(GL10 gl) {
		boolean gnSupported = true;
		gnSupported &= supportGLExtensions(
				GLExtension.OesSinglePrecision
				, GLExtension.OesMatrixGet
				, GLExtension.OesFramebufferObject
				, GLExtension.OesRgb8Rgba8
				, GLExtension.OesBlendFuncSeparate
		);

		// depth24 OR depth32
		gnSupported &= (supportGLExtensions(GLExtension.OesDepth24)
				| supportGLExtensions(GLExtension.OesDepth32));

		// stencil1 OR stencil4 OR stencil8
		gnSupported &= supportGLExtensions(GLExtension.OesStencil1)
				| supportGLExtensions(GLExtension.OesStencil4)
				| supportGLExtensions(GLExtension.OesStencil8);
		
		if( !supportGLExtensions(GLExtension.KhrDebug) ) {
			FvLog.w("GL_KHR_debug not supported");
		}
		return gnSupported;
	}

	/**
	 * Copies the floats into a new direct buffer in native byte order, four bytes each, as GL
	 * client arrays require. The buffer is rewound so GL starts at the first element. Each vertex
	 * takes three floats.
	 */
	public static void vertexPointer(GL10 gl, float[] v) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(v.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(v);
		vertexBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	}

	/**
	 * Same copy as vertexPointer, with four floats (RGBA) per vertex.
	 */
	public static void colorPointer(GL10 gl, float[] colors) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(colors.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer colorBuffer = vbb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
	}

	/**
	 * Same copy as vertexPointer, with two floats (u, v) per vertex.
	 */
	public static void texCoordPointer(GL10 gl, float[] textureCoord) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(textureCoord.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer tc = vbb.asFloatBuffer();
		tc.put(textureCoord);
		tc.position(0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tc);
	}

	/**
	 * Reorders the four u,v pairs of a quad laid out as createTextureCoordinates does: A=(u0,v0),
	 * B=(u0,v1), C=(u1,v0), D=(u1,v1). With A..D at (0,0), (0,1), (1,0), (1,1), a rotation of 90
	 * returns B, D, A, C, which is (0,1), (1,1), (0,0), (1,0). Arrays shorter than eight floats
	 * come back as the same object. Any other rotation, such as -90 or 360, gives an unchanged
	 * copy.
	 */
	public static float[] rotateTextureCoordinates(float[] texCoord,
			int rotation) {
		if(texCoord.length < 8) return texCoord;
		switch (rotation) {
		case 90:
			return new float[] {
					texCoord[2], texCoord[3],
					texCoord[6], texCoord[7],
					texCoord[0], texCoord[1],
					texCoord[4], texCoord[5],
			};
		case 180:
			return new float[] {
					texCoord[6], texCoord[7],
					texCoord[4], texCoord[5],
					texCoord[2], texCoord[3],
					texCoord[0], texCoord[1],
			};
		case 270:
			return new float[] {
					texCoord[4], texCoord[5],
					texCoord[0], texCoord[1],
					texCoord[6], texCoord[7],
					texCoord[2], texCoord[3],
			};
		default:
			return new float[] {
					texCoord[0], texCoord[1],
					texCoord[2], texCoord[3],
					texCoord[4], texCoord[5],
					texCoord[6], texCoord[7],
			};
		}
	}
	
	/**
	 * Swaps v0 and v1 in place, so {0,0, 0,1, 1,0, 1,1} becomes {0,1, 0,0, 1,1, 1,0}. An array not
	 * exactly eight floats long is left alone. The last two v slots are copied from the first two,
	 * so the input must pair its v values as createTextureCoordinates does.
	 */
	public static void verticallyFlipRectangleCoordinate(float[] texCoord) {
		if(texCoord.length != 8) return;
		float t = texCoord[1];
		texCoord[1] = texCoord[3];
		texCoord[3] = t;
		
		texCoord[5] = texCoord[1];
		texCoord[7] = texCoord[3];
	}

	/**
	 * Creates a square RGBA texture whose side is size rounded by nextPowerOf2: 300 gives 512, and
	 * anything above 4096 gives 4096. It is filled with zeros from a heap buffer of side*side*4
	 * bytes, which is 64 MiB at 4096. Linear filtering is set and the texture is still bound on
	 * return.
	 */
	public static int genTexture(GL10 gl, int size) {
		size = FvGLUtils.nextPowerOf2(size);
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		int texture1 = temp[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture1);
		ByteBuffer buffer1 = ByteBuffer.allocate(size * size * 4);
		buffer1.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, size,
				size, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				buffer1);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		return temp[0];
	}

	public static Pair<Integer, float[]> registerTexture(GL10 gl, Bitmap b) {
		return registerTexture(gl, b, 0);
	}

	/**
	 * Uploads a bitmap into a new power-of-two square texture and returns its id with coordinates
	 * covering just the bitmap. The side is the larger rounded dimension, so a 300x200 bitmap is
	 * placed from texel (0,0) of a 512 texture.
	 */
	public static Pair<Integer, float[]> registerTexture(GL10 gl, Bitmap b, int rotation) {
		Bitmap actualBitmap = b;
		int texSize = Math.max(nextPowerOf2(b.getWidth()), nextPowerOf2(b.getHeight()));
		// A bitmap wider or taller than 4096 is drawn unfiltered into a 4096x4096 ARGB_8888
		// bitmap, so the upload fits the largest texture size. The destination rectangle is
		// clipped at 4095 in each direction.
		if (b.getHeight() > FvGLUtils.TEXTURE_SIZE_4096
				|| b.getWidth() > FvGLUtils.TEXTURE_SIZE_4096) {
			actualBitmap = Bitmap.createBitmap(TEXTURE_SIZE_4096,
					TEXTURE_SIZE_4096, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(actualBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(false);
			canvas.drawBitmap(b, new Rect(0, 0, b.getWidth() - 1,
					b.getHeight() - 1), new Rect(0, 0, Math.min(b.getWidth()
					- 1, TEXTURE_SIZE_4096 - 1), Math.min(b.getHeight() - 1,
					TEXTURE_SIZE_4096 - 1)), paint);
		} else if (b.getConfig() == null) {
			actualBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(actualBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(false);
			canvas.drawBitmap(b, 0, 0, paint);
		} else if (!b.getConfig().equals(Bitmap.Config.ARGB_8888)) {
			actualBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(actualBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(false);
			canvas.drawBitmap(b, 0, 0, paint);
		}

		int textureId = genTexture(gl, texSize);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// A heap buffer is used so its backing array can be rewritten in place. Position is reset
		// before and after the copy so both the copy and glTexSubImage2D start at the first byte.
		ByteBuffer texBuffer = ByteBuffer.allocate(actualBitmap.getWidth()
				* actualBitmap.getHeight() * 4);
		texBuffer.position(0);
		actualBitmap.copyPixelsToBuffer(texBuffer);
		texBuffer.position(0);
		// Each color byte of a partly transparent pixel is scaled by 255/alpha: alpha 128 with red
		// 64 makes red 64*255/128 = 127. Pixels with alpha 0 or 255 are skipped, which also avoids
		// dividing by zero. The check reads the original bitmap, not the converted copy.
		if (b.isPremultiplied()) {
			// undo alpha premultiplication (RGBA bytes, unsigned)
			byte[] arr = texBuffer.array();
			int c = 0;
			while (c < arr.length) {
				int alpha = 0xff & arr[c + 3];
				if (alpha == 0 || alpha == 0xff) {
					c += 4;
					continue;
				}
				arr[c + 0] = (byte) ((0xff & arr[c + 0]) * 0xff / alpha);
				arr[c + 1] = (byte) ((0xff & arr[c + 1]) * 0xff / alpha);
				arr[c + 2] = (byte) ((0xff & arr[c + 2]) * 0xff / alpha);
				c += 4;
			}
		}
		// Writes into the texture made by genTexture above. Width and height are clamped to the
		// texture side, so a 4096-wide redraw fills it exactly.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0,
				Math.min(actualBitmap.getWidth(), texSize),
				Math.min(actualBitmap.getHeight(), texSize),
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texBuffer);
		// The coordinates stop a tenth of a texel short of the bitmap's last column and row: 300
		// wide in a 512 texture gives u1 = 299.9/512, about 0.586. A dimension of 4096 or more
		// spans the whole texture with 1.0.
		float[] textureCoord = createTextureCoordinates(0, 0, 
				b.getWidth()  < TEXTURE_SIZE_4096 ? (b.getWidth() - 0.1f) / texSize  : 1.0f, 
				b.getHeight() < TEXTURE_SIZE_4096 ? (b.getHeight() - 0.1f) / texSize : 1.0f);
		textureCoord = rotateTextureCoordinates(textureCoord, rotation);

		// The caller owns the returned texture and frees it with unregisterTexture.
		return new Pair<Integer, float[]>(textureId, textureCoord);
	}

	/**
	 * Uploads a sub-rectangle of the bitmap to the same position in an existing texture. An origin
	 * below zero becomes zero, and an origin past the bitmap returns early. A negative size also
	 * returns. A rectangle reaching the right or bottom edge is cut to end there: for a 100-wide
	 * bitmap, x 80 with width 50 uploads 20 columns.
	 */
	private static void doTexSubImage2d(GL10 gl, int texture, Bitmap bitmap,
			int x, int y, int width, int height, boolean convPremulte) {
		if (x < 0) {
			x = 0;
		} else if (x >= bitmap.getWidth()) {
			return;
		}

		if (y < 0) {
			y = 0;
		} else if (y >= bitmap.getHeight()) {
			return;
		}

		if (width < 0) {
			return;
		} else if (x + width >= bitmap.getWidth()) {
			width = bitmap.getWidth() - x;
		}
		if (height < 0) {
			return;
		} else if (y + height >= bitmap.getHeight()) {
			height = bitmap.getHeight() - y;
		}
		// The region is copied into its own bitmap so copyPixelsToBuffer yields only those pixels,
		// matching the width and height given to glTexSubImage2D.
		Bitmap b_copy = Bitmap.createBitmap(bitmap, x, y, width, height);

		ByteBuffer texBuffer = ByteBuffer.allocate(b_copy.getWidth()
				* b_copy.getHeight() * 4);
		texBuffer.position(0);
		b_copy.copyPixelsToBuffer(texBuffer);
		texBuffer.position(0);
		// Same un-premultiply step as registerTexture, run only when convPremulte is set and the
		// bitmap is premultiplied.
		if (convPremulte && bitmap.isPremultiplied()) {
			// undo alpha premultiplication (RGBA bytes, unsigned)
			byte[] arr = texBuffer.array();
			int c = 0;
			while (c < arr.length) {
				int alpha = 0xff & arr[c + 3];
				if (alpha == 0 || alpha == 0xff) {
					c += 4;
					continue;
				}
				arr[c + 0] = (byte) ((0xff & arr[c + 0]) * 0xff / alpha);
				arr[c + 1] = (byte) ((0xff & arr[c + 1]) * 0xff / alpha);
				arr[c + 2] = (byte) ((0xff & arr[c + 2]) * 0xff / alpha);
				c += 4;
			}
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texBuffer);
	}

	/**
	 * Uploads with colors converted back to straight alpha.
	 */
	public static void texSubImage2d(GL10 gl, int texture, Bitmap bitmap, int x,
			int y, int width, int height) {
		doTexSubImage2d(gl, texture, bitmap, x, y, width, height, true);
	}

	/**
	 * Uploads the bytes as the bitmap stores them, keeping premultiplied colors.
	 */
	public static void texSubImage2dPreMultiplied(GL10 gl, int texture,
			Bitmap bitmap, int x, int y, int width, int height) {
		doTexSubImage2d(gl, texture, bitmap, x, y, width, height, false);
	}

	/**
	 * Deletes every id in the array. GL ignores zero and names that are not textures.
	 */
	public static void unregisterTextures(GL10 gl, int[] textureIds) {
		gl.glDeleteTextures(textureIds.length, textureIds, 0);
	}

	public static void unregisterTexture(GL10 gl, int id) {
		gl.glDeleteTextures(1, new int[] { id }, 0);
	}

	/**
	 * Frees the texture and render buffers that startOffScreenRenderingFromBlank returns together.
	 * The GL object must implement GL11ExtensionPack, or the cast throws ClassCastException.
	 */
	public static void unregisterTextureAndRenderBuffer(GL10 _gl, Pair<Integer, int[]> pair) {
		GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
		_gl.glDeleteTextures(1, new int[] { pair.first }, 0);
		gl.glDeleteRenderbuffersOES(pair.second.length, pair.second, 0);
	}

	/**
	 * glLoadMatrixf replaces the matrix of the current matrix mode, so model-view mode must be
	 * active for this to set the model-view matrix.
	 */
	public static void setCurrentModelViewMatrix(GL10 gl,
			float[] modelViewMatrix) {
		gl.glLoadMatrixf(modelViewMatrix, 0);
	}

	/**
	 * Reads the model-view matrix whatever the current matrix mode is. It takes GL11 because
	 * glGetFloatv is not part of GL10.
	 */
	public static float[] getCurrentModelViewMatrix(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp;
	}

	/**
	 * The matrix is column-major, so elements 12, 13 and 14 hold the x, y and z translation. Each
	 * getter reads all 16 floats again.
	 */
	public static float getCurrentTranslationX(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[12];
	}

	public static float getCurrentTranslationY(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[13];
	}

	public static float getCurrentTranslationZ(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[14];
	}

	/**
	 * Elements 0, 5 and 10 are the diagonal of the upper 3x3 part, which is the x, y and z scale
	 * when no rotation is applied.
	 */
	public static float getAffineFactorXX(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[0];
	}

	public static float getAffineFactorYY(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[5];
	}

	public static float getAffineFactorZZ(GL11 gl) {
		float[] temp = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, temp, 0);
		return temp[10];
	}

	/**
	 * Saves the projection matrix on sProjectionMatrixStack. GL_PROJECTION_MATRIX is read without
	 * changing the matrix mode, and the cast requires a GL11 object.
	 */
	public static void pushProjectionMatrix(GL10 _gl) {
		GL11 gl = (GL11) _gl;
		float[] projectionMatrix = new float[MATRIX_SIZE];
		gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
		sProjectionMatrixStack.push(projectionMatrix);
	}

	/**
	 * Loads the newest saved projection and always leaves model-view mode active, whatever mode
	 * was active before. With nothing saved it does nothing, not even a mode switch.
	 */
	public static void popProjectionMatrix(GL10 gl) {
		if (sProjectionMatrixStack.isEmpty()) {
			return;
		}
		gl.glMatrixMode(GL10.GL_PROJECTION);
		((GL11) gl).glLoadMatrixf(sProjectionMatrixStack.pop(), 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	/**
	 * Saves the current blend factors. With OesBlendFuncSeparate, the color and alpha factors go
	 * into four slots; otherwise the two shared factors are saved.
	 */
	public static void pushBlendFunc(GL10 gl) {
		int[] temp;
		if (supportGLExtensions(GLExtension.OesBlendFuncSeparate)) {
			temp = new int[4];
			gl.glGetIntegerv(GLES11Ext.GL_BLEND_SRC_RGB_OES, temp, 0);
			gl.glGetIntegerv(GLES11Ext.GL_BLEND_DST_RGB_OES, temp, 1);
			gl.glGetIntegerv(GLES11Ext.GL_BLEND_SRC_ALPHA_OES, temp, 2);
			gl.glGetIntegerv(GLES11Ext.GL_BLEND_DST_ALPHA_OES, temp, 3);
		} else {
			temp = new int[2];
			gl.glGetIntegerv(GL11.GL_BLEND_SRC, temp, 0);
			gl.glGetIntegerv(GL11.GL_BLEND_DST, temp, 1);
		}
		sBlendFuncStack.push(temp);
	}

	/**
	 * Restores the newest saved factors, choosing the call by the same extension check as
	 * pushBlendFunc. The set must not gain OesBlendFuncSeparate between a push and its pop, or a
	 * two-slot entry would be read at index 2. An empty stack does nothing.
	 */
	public static void popBlendFunc(GL10 gl) {
		if (sBlendFuncStack.isEmpty()) {
			return;
		}
		int[] temp = sBlendFuncStack.pop();
		if (supportGLExtensions(GLExtension.OesBlendFuncSeparate)) {
			GLES11Ext.glBlendFuncSeparateOES(temp[0], temp[1], temp[2], temp[3]);
		} else {
			gl.glBlendFunc(temp[0], temp[1]);
		}
	}

	/**
	 * Sets alpha to zero inside the rectangle from (x, y) to (x + w, y + h) while keeping color.
	 * The color factors ZERO, ONE keep the destination color, and the alpha factors ZERO, ZERO
	 * write zero alpha. Without OesBlendFuncSeparate it returns at once and changes nothing.
	 */
	public static void clearAlpha(GL10 gl, float x, float y, float w, float h) {
		if( !supportGLExtensions(GLExtension.OesBlendFuncSeparate) ) {
			return;
		}
		// Clearing depth first means an enabled depth test cannot reject the quad. The clear at
		// the end removes the depth the quad wrote.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		pushBlendFunc(gl);
		GLES11Ext.glBlendFuncSeparateOES(
			GL10.GL_ZERO, GL10.GL_ONE,
			GL10.GL_ZERO, GL10.GL_ZERO
		);
		// Texturing is turned off so the quad draws as flat color, then turned back on whatever
		// its earlier state.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		// The helper takes a center, so passing x + w/2 and y + h/2 puts the corner at (x, y). For
		// x = 10 and w = 20 the quad spans 10 to 30.
		float[] v = createRectangleVertices(w, h, x+w/2f, y+h/2f);
		FvGLUtils.vertexPointer(gl, v);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, v.length / 3);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		popBlendFunc(gl);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Each glGetError call returns and clears one recorded error, so the loop logs until
	 * GL_NO_ERROR comes back. Codes other than the six named ones are logged as GL_OTHER_ERROR
	 * with their hex value.
	 */
	public static void outputGLErrorLogIfAny(GL10 gl) {
		int errorCode = gl.glGetError();
		while (errorCode != GL10.GL_NO_ERROR) {
			switch (errorCode) {
			case GL10.GL_INVALID_ENUM: // 0x0500 1280
				FvLog.e(String.format("0x%04x GL_INVALID_ENUM", errorCode));
				break;
			case GL10.GL_INVALID_VALUE: // 0x0501 1281
				FvLog.e(String.format("0x%04x GL_INVALID_VALUE", errorCode));
				break;
			case GL10.GL_INVALID_OPERATION: // 0x0502 1282
				FvLog.e(String
						.format("0x%04x GL_INVALID_OPERATION", errorCode));
				break;
			case GL10.GL_STACK_OVERFLOW: // 0x0503 1283
				FvLog.e(String.format("0x%04x GL_STACK_OVERFLOW", errorCode));
				break;
			case GL10.GL_STACK_UNDERFLOW: // 0x0504 1284
				FvLog.e(String.format("0x%04x GL_STACK_UNDERFLOW", errorCode));
				break;
			case GL10.GL_OUT_OF_MEMORY: // 0x0505 1285
				FvLog.e(String.format("0x%04x GL_OUT_OF_MEMORY", errorCode));
				break;
			default:
				FvLog.e(String.format("0x%04x GL_OTHER_ERROR", errorCode));
				break;
			}
			errorCode = gl.glGetError();
		}
	}

	/**
	 * Rounds to the power of two from 8 to 4096 that is nearest on a log scale, switching at
	 * sqrt(2) times the lower size. So 90 gives 64 and 91 gives 128. Anything below 11 gives 8,
	 * and 2896 or more gives 4096.
	 */
	public static int nearestPowerOf2(int v) {
		if (v < NEAREST_THRESHOLD_128_256) {
			if (v < NEAREST_THRESHOLD_32_64) {
				if (v < NEAREST_THRESHOLD_8_16) {
					return 8;
				} else if (v < NEAREST_THRESHOLD_16_32) {
					return 16;
				} else {
					return 32;
				}
			} else {
				if (v < NEAREST_THRESHOLD_64_128) {
					return 64;
				} else {
					return 128;
				}
			}
		} else {
			if (v < NEAREST_THRESHOLD_1024_2048) {
				if (v < NEAREST_THRESHOLD_256_512) {
					return 256;
				} else if (v < NEAREST_THRESHOLD_512_1024) {
					return 512;
				} else {
					return 1024;
				}
			} else {
				if (v < NEAREST_THRESHOLD_2048_4096) {
					return 2048;
				} else {
					return 4096;
				}
			}
		}
	}
	
	/**
	 * Binds framebuffer 0, the default on-screen target.
	 */
	public static void loadOnScreenFbo(GL10 _gl) {
		GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
		gl.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
	}
	
	/**
	 * Framebuffer bindings saved by pushFbo, newest first.
	 */
	private static LinkedList<Integer> mFboStack = new LinkedList<Integer>();
	
	public static void pushFbo(GL10 _gl) {
		GL10 gl = _gl;
		int[] val = new int[1];
		gl.glGetIntegerv(GL11ExtensionPack.GL_FRAMEBUFFER_BINDING_OES, val, 0);
		mFboStack.push(val[0]);
	}
	
	/**
	 * Rebinds the newest saved framebuffer. An empty stack leaves the binding unchanged.
	 */
	public static void popFbo(GL10 _gl) {
		if(mFboStack.isEmpty()) 
			return;
		else {
			final int targetFbo = mFboStack.pop();
			GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
			gl.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, targetFbo);
		}
	}
	
	public static int getCurrentFbo(GL10 _gl) {
		GL10 gl = _gl;
		int[] val = new int[1];
		gl.glGetIntegerv(GL11ExtensionPack.GL_FRAMEBUFFER_BINDING_OES, val, 0);
		return val[0];
	}
	
	/**
	 * Deletes whatever framebuffer is bound. GL ignores the name zero, so nothing is deleted while
	 * the default framebuffer is bound. Deleting the bound framebuffer leaves framebuffer 0 bound
	 * until popFbo rebinds the saved one.
	 */
	public static void deleteCurrentFbo(GL10 _gl) {
		GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
		int[] val = new int[1];
		_gl.glGetIntegerv(GL11ExtensionPack.GL_FRAMEBUFFER_BINDING_OES, val, 0);
		gl.glDeleteFramebuffersOES(1, val, 0);
	}

	/**
	 * Viewports saved by pushViewport as x, y, width and height.
	 */
	private static LinkedList<int[]> mViewportStack = new LinkedList<int[]>();
	
	public static void pushViewport(GL10 _gl) {
		GL10 gl = _gl;
		int[] val = new int[4];
		gl.glGetIntegerv(GL11.GL_VIEWPORT, val, 0);
		mViewportStack.push(val);
	}
	
	/**
	 * Restores the newest saved viewport. pushViewport always stores four values, and an empty
	 * stack does nothing.
	 */
	public static void popViewport(GL10 _gl) {
		if(mViewportStack.isEmpty()) return;
		else {
			final int[] target = mViewportStack.pop();
			if(target.length == 4)
				_gl.glViewport(target[0], target[1], target[2], target[3]);
		}
	}
	
	/**
	 * Renders into an existing texture with only a color attachment. The texture is not cleared,
	 * so drawing adds to its contents.
	 */
	public static void startSimpleOffScreenRendering(GL10 _gl, int textureId, int size) {
		doStartOffScreenRendering(_gl, textureId, size, new int[0]);
	}
	
	/**
	 * Like the simple form, but attaches the given depth and stencil render buffers.
	 */
	public static void startOffScreenRendering(GL10 _gl, int textureId, int size, int[] depthStencilBufferIds) {
		doStartOffScreenRendering(_gl, textureId, size, depthStencilBufferIds);
	}
	
	/**
	 * Redirects drawing into textureId. The current framebuffer is pushed before the new one is
	 * bound, so endOffScreenRendering can delete the new framebuffer and then pop back to the old
	 * one. The method also saves the projection (on the Java stack), the model-view (on the GL
	 * stack) and the viewport. Each call needs exactly one matching endOffScreenRendering.
	 */
	private static void doStartOffScreenRendering(GL10 _gl, int textureId, int size, int[] renderBuffers) {

		GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
		// Texturing and the texture-coordinate array are switched on for the draws that follow,
		// and endOffScreenRendering does not switch them off.
		_gl.glEnable(GL10.GL_TEXTURE_2D);
		_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		int[] frameBuffers = new int[1];
		gl.glGenFramebuffersOES(1, frameBuffers, 0);
		
		FvGLUtils.pushFbo(_gl);
		gl.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				frameBuffers[0]);
		gl.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,
				textureId, 0);

		// One buffer is a packed depth-stencil buffer and serves both attachments. Two buffers are
		// depth then stencil. Any other count attaches color only.
		if (renderBuffers.length == 1) {
			gl.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES
					, GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES
					, GL11ExtensionPack.GL_RENDERBUFFER_OES
					, renderBuffers[0]);
			gl.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES
					, GL11ExtensionPack.GL_STENCIL_ATTACHMENT_OES
					, GL11ExtensionPack.GL_RENDERBUFFER_OES
					, renderBuffers[0]);
		} else if(renderBuffers.length == 2) {
			gl.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES
					, GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES
					, GL11ExtensionPack.GL_RENDERBUFFER_OES
					, renderBuffers[0]);
			gl.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES
					, GL11ExtensionPack.GL_STENCIL_ATTACHMENT_OES
					, GL11ExtensionPack.GL_RENDERBUFFER_OES
					, renderBuffers[1]);
		}
		
		// Projection becomes identity, and the model-view gets an orthographic map: x 0..1 from
		// left to right, y = 0 at the viewport top and y = 1 at its bottom, z from -10 to 10.
		// gluLookAt from the origin toward -z with y up adds nothing to it.
		_gl.glMatrixMode(GL10.GL_PROJECTION);
		pushProjectionMatrix(_gl);
		_gl.glLoadIdentity();
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
		_gl.glPushMatrix();
		_gl.glLoadIdentity();
		_gl.glOrthof(0l, 1l, 1l, 0l, -10, 10);
		GLU.gluLookAt(_gl, 0, 0, 0, 0, 0, -1, 0, 1, 0);
		
		// The viewport is saved and then set to the size x size square, so the 0..1 range covers
		// the texture when size equals its side.
		FvGLUtils.pushViewport(_gl);
		_gl.glViewport(0, 0, size, size);
	}

	/**
	 * Creates a blank square texture of side nextPowerOf2(s), starts rendering into it and clears
	 * it. With useStencil, render buffers of the same side are made: one packed DEPTH24_STENCIL8
	 * buffer if OesPackedDepthStencil is recorded, otherwise a 16-bit depth buffer and an 8-bit
	 * stencil buffer. The texture and render buffers are returned to the caller; the framebuffer
	 * is deleted by endOffScreenRendering.
	 */
	private static Pair<Integer, int[]> doStartOffScreenRenderingFromBlank(
			GL10 _gl, int s, boolean useStencil) {

		_gl.glEnable(GL10.GL_TEXTURE_2D);
		_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		int size = FvGLUtils.nextPowerOf2(s);
		int[] textures = new int[1];
		_gl.glGenTextures(1, textures, 0);
		_gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		// Passing null allocates storage with no data, and the content is undefined until the
		// clear below.
		_gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
				GL10.GL_RGBA, size, size, 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, null);
		_gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		_gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		int[] renderBuffers;

		if (useStencil) {
			int length = 2;
			if (supportGLExtensions(GLExtension.OesPackedDepthStencil)) {
				length = 1;
			}

			renderBuffers = new int[length];
			GL11ExtensionPack gl = (GL11ExtensionPack) _gl;
			gl.glGenRenderbuffersOES(length, renderBuffers, 0);
			if (supportGLExtensions(GLExtension.OesPackedDepthStencil)) {
				gl.glBindRenderbufferOES(
					GL11ExtensionPack.GL_RENDERBUFFER_OES
					, renderBuffers[0]);
				gl.glRenderbufferStorageOES(
					GL11ExtensionPack.GL_RENDERBUFFER_OES
					, GLES11Ext.GL_DEPTH24_STENCIL8_OES, size, size);
			} else {
				gl.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES
						, renderBuffers[0]);
				gl.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES
						, GLES11Ext.GL_DEPTH_COMPONENT16_OES, size, size);
				gl.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES
						, renderBuffers[1]);
				gl.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES
						, GL11ExtensionPack.GL_STENCIL_INDEX8_OES, size, size);
			}
		} else {
			renderBuffers = new int[0];
		}

		doStartOffScreenRendering(_gl, textures[0], size, renderBuffers);
		// Clears to transparent black, depth 10 (which GL clamps into 0..1, so 1) and stencil 0.
		// These clear values remain set in GL state after return.
		_gl.glClearColor(0, 0, 0, 0);
		_gl.glClearDepthf(10);
		_gl.glClearStencil(0);
		_gl.glClear(GL10.GL_COLOR_BUFFER_BIT| GL10.GL_DEPTH_BUFFER_BIT
				| GL10.GL_STENCIL_BUFFER_BIT);
		return new Pair<Integer, int[]>(textures[0], renderBuffers);
	}

	/**
	 * Color-only target; only the texture id is returned.
	 */
	public static int startSimpleOffScreenRenderingFromBlank(GL10 _gl, int size) {
		Pair<Integer, int[]> pair = doStartOffScreenRenderingFromBlank(_gl,
				size, false);
		return pair.first;
	}

	/**
	 * Target with depth and stencil buffers. After endOffScreenRendering, free the pair with
	 * unregisterTextureAndRenderBuffer.
	 */
	public static Pair<Integer, int[]> startOffScreenRenderingFromBlank(
			GL10 _gl, int size) {
		return doStartOffScreenRenderingFromBlank(_gl, size, true);
	}

	/**
	 * Undoes a start call in reverse order: model-view from the GL stack, projection from the Java
	 * stack (which leaves model-view mode active), then the viewport. The offscreen framebuffer
	 * must be deleted while still bound, before popFbo rebinds the saved one. Blending ends up
	 * enabled whatever its state was before.
	 */
	public static void endOffScreenRendering(GL10 _gl) {
		_gl.glEnable(GL10.GL_BLEND);
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
		_gl.glPopMatrix();
		FvGLUtils.popProjectionMatrix(_gl);
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
		FvGLUtils.popViewport(_gl);
		FvGLUtils.deleteCurrentFbo(_gl);
		FvGLUtils.popFbo(_gl);
	}

	/**
	 * オンスクリーンのフレームバッファの指定領域をテクスチャへコピーし、上下反転したテクスチャ座標を返す
	 */
	public static float[] captureOnScreenFrameBuffer(GL10 gl, int x, int y,
			int width, int height, int textureId) {
		// Saves the binding and switches to framebuffer 0 so the copy reads the on-screen image,
		// then restores the previous binding.
		FvGLUtils.pushFbo(gl);
		loadOnScreenFbo(gl);
		float[] ret = captureFrameBuffer(gl, x, y, width, height, textureId);
		FvGLUtils.popFbo(gl);
		return ret;
	}

	/**
	 * 現在のフレームバッファの指定領域をglCopyTexImage2Dでテクスチャへコピーし、上下反転したテクスチャ座標を返す
	 */
	public static float[] captureFrameBuffer(GL10 gl, int x, int y, int width,
			int height, int textureId) {
		// glCopyTexImage2D redefines level 0 of the texture as width x height RGBA, replacing its
		// earlier size and contents. Framebuffer rows start at the bottom, hence the flipped
		// coordinates {0,1, 0,0, 1,1, 1,0}.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA,
				x, y, width, height, 0);

		float[] textureCoordFlipped = createTextureCoordinates(0, 0, 1, 1);
		verticallyFlipRectangleCoordinate(textureCoordFlipped);
		return textureCoordFlipped;
	}

	/**
	 * Draws the given texture region into a square texture of texSize, then
	 * halves or doubles it until it reaches the power of two of texHeight.
	 */
	public static int createSquareTexture(GL10 gl, int textureId, int texSize, float[] textureCoord,
			int texHeight) {
		// Both sides are rounded by nextPowerOf2, so 1000 and 200 become 1024 and 256.
		int texSizeWidth = nextPowerOf2(texSize);
		int texSizeHeight = nextPowerOf2(texHeight);
		
		// 共通の前準備
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		vertexPointer(gl, FvGLUtils.VERTICES_1_1);
		gl.glColor4f(1, 1, 1, 1);
		
		// スタート処理
		int beforeTextureId = startSimpleOffScreenRenderingFromBlank(gl, texSizeWidth);
		gl.glDisable(GL10.GL_BLEND);
		texCoordPointer(gl, textureCoord);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_1.length / 3);
		
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);

		// 実際の変換
		if(texSizeWidth == texSizeHeight)
			return beforeTextureId;
		// Each pass draws the previous texture into a blank one of half (or double) the side, then
		// deletes the previous one. With 1024 and 256 the passes make 512 and then 256. The vertex
		// pointer stays VERTICES_1_1 from the setup, because the offscreen helpers do not change
		// client arrays.
		if (texSizeWidth > texSizeHeight) {
			// 横のほうが長い
			texCoordPointer(gl, TEXTURE_COORDINATE_1_1);
			while (texSizeWidth > texSizeHeight) {

				int currentSize = texSizeWidth / 2;
				int afterTextureId = startSimpleOffScreenRenderingFromBlank(gl, currentSize);
				gl.glDisable(GL10.GL_BLEND);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, beforeTextureId);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_1.length / 3);
				gl.glEnable(GL10.GL_BLEND);
				endOffScreenRendering(gl);

				unregisterTexture(gl, beforeTextureId);

				texSizeWidth = currentSize;
				beforeTextureId = afterTextureId;
			}
		} else if (texSizeWidth < texSizeHeight) {
			// 縦の方が長い
			texCoordPointer(gl, TEXTURE_COORDINATE_1_1);
			while (texSizeWidth < texSizeHeight) {
				
				int currentSize = texSizeWidth * 2;
				
				int afterTextureId = startSimpleOffScreenRenderingFromBlank(gl, currentSize);
				gl.glDisable(GL10.GL_BLEND);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, beforeTextureId);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_1.length / 3);
				gl.glEnable(GL10.GL_BLEND);
				endOffScreenRendering(gl);
				
				unregisterTexture(gl, beforeTextureId);
				
				texSizeWidth = currentSize;
				beforeTextureId = afterTextureId;
			}
		}
		// The caller owns the returned texture.
		return beforeTextureId;
	}

	/**
	 * Returns a texture holding the 1/2 size image on the left half, and the
	 * 1/4 and 1/8 size images side by side on its right.
	 */
	public static int createHorizontalMipmap(GL10 gl, int origTex, int baseTexSize) {
		// Rounded like the other helpers, so the three slots are fractions of a power-of-two
		// square.
		baseTexSize = FvGLUtils.nextPowerOf2(baseTexSize);

		// 共通の前準備
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		
		// 50%に縮小
		int texture1_2 = startSimpleOffScreenRenderingFromBlank(gl, baseTexSize);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, origTex);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_1);
		vertexPointer(gl, VERTICES_1_2);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_2.length / 3);
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);
		
		// 50%で更なる縮小
		int texture1_4 = startSimpleOffScreenRenderingFromBlank(gl, baseTexSize);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture1_2);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_2);
		vertexPointer(gl, VERTICES_1_4);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_4.length / 3);
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);
		
		// 1/4と1/8をtexture1_2に書き込む
		startSimpleOffScreenRendering(gl, texture1_2, baseTexSize);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture1_4);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_4);
		vertexPointer(gl, VERTICES_1_4);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_8.length / 3);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_4);
		vertexPointer(gl, VERTICES_1_8);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_8.length / 3);
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);
		
		// texture1_4 was only an intermediate and is deleted. The source texture is kept, and the
		// caller owns the returned one.
		unregisterTexture(gl, texture1_4);
		
		return texture1_2;
	}

	/**
	 * Copies both textures into new textures of half the base size.
	 */
	public static int[] createHalfSizeHorizontalMipmap(GL10 gl,
			int origTex, int origTex2, int baseTexSize) {
		// Returns two new textures for the caller. Each source is drawn whole and unblended into
		// its own blank half-sized square.
		int[] ret = new int[2];
		baseTexSize = FvGLUtils.nextPowerOf2(baseTexSize);

		// 共通の前準備
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		// A side of 1000 rounds to 1024, so each target is 512.
		// startSimpleOffScreenRenderingFromBlank rounds again, so a side of 8 halves to 4 and goes
		// back up to 8.
		int WoH = baseTexSize / 2;; 
		ret[0] = startSimpleOffScreenRenderingFromBlank(gl, WoH);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, origTex);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_1);
		vertexPointer(gl, VERTICES_1_1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_1.length / 3);
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);
		
		ret[1] = startSimpleOffScreenRenderingFromBlank(gl, WoH);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, origTex2);
		texCoordPointer(gl, TEXTURE_COORDINATE_1_1);
		vertexPointer(gl, VERTICES_1_1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTICES_1_1.length / 3);
		gl.glEnable(GL10.GL_BLEND);
		endOffScreenRendering(gl);
		
		return ret;
	}
	
	/**
	 * Reads the model-view matrix, inverts it, maps the points (0,0,0), (1,0,0) and (0,1,0) back
	 * through the inverse, and draws one triangle through them. The fourth component of each
	 * result is never divided out, and the current color stays red afterwards.
	 */
	public static void discardAffineTranceSample(GL10 _gl) {
		GL11 gl = (GL11) _gl;
		float[] MVP = new float[16];
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, MVP, 0);
		float[] MVP_inv = Matrix4Operation.invert(MVP);
		float[] x_dir = Matrix4Operation.multiply(MVP_inv, new float[] { 1, 0,
				0, 1 });
		float[] y_dir = Matrix4Operation.multiply(MVP_inv, new float[] { 0, 1,
				0, 1 });
		float[] screen_center = Matrix4Operation.multiply(MVP_inv, new float[] {
				0, 0, 0, 1 });

		float[] vert = new float[] { screen_center[0], screen_center[1],
				screen_center[2], x_dir[0] * 1, x_dir[1] * 1, x_dir[2] * 1,
				y_dir[0] * 1, y_dir[1] * 1, y_dir[2] * 1 };
		gl.glColor4f(1, 0, 0, 1);
		FvGLUtils.vertexPointer(gl, vert);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9 / 3);
	}

	/**
	 * Returns how many powers of two higher is above lower
	 * (e.g. 4096, 128 -> 5; 128, 4096 -> -5).
	 * Returns 0 if either size is not a power of two from 8 to 4096.
	 * @param higher: bigger image resolution texture size.
	 * @param lower: smaller image resolution texture size.
	 */
	public static int calcTextureResolutionRankGap(int higher, int lower) {
		// Equal sizes have no case and fall through to 0, as do unlisted ones, so a result of 0
		// cannot tell (512, 512) from (500, 512). Otherwise the result is log2(higher) -
		// log2(lower): (1024, 128) gives 3.
		switch(higher) {
		case 4096:
			switch(lower) {
			case 2048:	return 1;
			case 1024:	return 2;
			case 512:	return 3;
			case 256:	return 4;
			case 128:	return 5;
			case 64:	return 6;
			case 32:	return 7;
			case 16:	return 8;
			case 8:		return 9;
			}
			break;
		case 2048:
			switch(lower) {
			case 4096:	return -1;
			case 1024:	return 1;
			case 512:	return 2;
			case 256:	return 3;
			case 128:	return 4;
			case 64:	return 5;
			case 32:	return 6;
			case 16:	return 7;
			case 8:		return 8;
			}
			break;
		case 1024:
			switch(lower) {
				case 4096:	return -2;
				case 2048:	return -1;
				case 512:	return  1;
				case 256:	return  2;
				case 128:	return  3;
				case 64:	return  4;
				case 32:	return  5;
				case 16:	return  6;
				case 8:		return  7;
			}
			break;
		case 512:
			switch(lower) {
			case 4096:	return -3;
			case 2048:	return -2;
			case 1024:	return -1;
			case 256:	return 1;
			case 128:	return 2;
			case 64:	return 3;
			case 32:	return 4;
			case 16:	return 5;
			case 8:		return 6;
			}
			break;
		case 256:
			switch(lower) {
			case 4096:	return -4;
			case 2048:	return -3;
			case 1024:	return -2;
			case 512:	return -1;
			case 128:	return 1;
			case 64:	return 2;
			case 32:	return 3;
			case 16:	return 4;
			case 8:		return 5;
			}
			break;
		case 128: 
			switch(lower) {
				case 4096:	return -5;
				case 2048:	return -4;
				case 1024:	return -3;
				case 512:	return -2;
				case 256:	return -1;
				case 64:	return  1;
				case 32:	return  2;
				case 16:	return  3;
				case 8:		return  4;
			}
			break;
		case 64: 
			switch(lower) {
				case 4096:	return -6;
				case 2048:	return -5;
				case 1024:	return -4;
				case 512:	return -3;
				case 256:	return -2;
				case 128:	return -1;
				case 32:	return  1;
				case 16:	return  2;
				case 8:		return  3;
			}
			break;
		case 32: 
			switch(lower) {
				case 4096:	return -7;
				case 2048:	return -6;
				case 1024:	return -5;
				case 512:	return -4;
				case 256:	return -3;
				case 128:	return -2;
				case 64:	return -1;
				case 16:	return  1;
				case 8:		return  2;
			}
			break;
		case 16:
			switch(lower) {
				case 4096:	return -8;
				case 2048:	return -7;
				case 1024:	return -6;
				case 512:	return -5;
				case 256:	return -4;
				case 128:	return -3;
				case 64:	return -2;
				case 32:	return -1;
				case 8:		return  1;
			}
			break;
		case 8:
			switch(lower) {
				case 4096:	return -9;
				case 2048:	return -8;
				case 1024:	return -7;
				case 512:	return -6;
				case 256:	return -5;
				case 128:	return -4;
				case 64:	return -3;
				case 32:	return -2;
				case 16:	return -1;
			}
			break;
		}
		return 0;
	}
	
	/* 中心(xParam, yParam)、幅widthBorderWidthの枠を描くverticesを作る */
	public static float[] createBorderVertices(float wParam, float hParam,
			/* AcnhorPoints */float xParam, float yParam, float widthBorderWidth) {
		// Sixteen x,y,z vertices, four per bar, inside the w x h rectangle. The left bar runs the
		// full height; the bottom bar runs from the left bar's inner edge to the right edge; the
		// right bar runs from the bottom bar's top to the top edge; the top bar sits between the
		// side bars. For w 10, h 6, center 0 and border 1, the left bar spans x -5..-4 and y
		// -3..3.
		float[] v1 = new float[48];
		float x = -wParam / 2f + xParam;
		float y = hParam / 2f + yParam;
		float z = 0;
		v1[0] = x;
		v1[1] = y;
		v1[2] = z;

		x = -wParam / 2f + xParam;
		y = -hParam / 2f + yParam;
		z = 0;
		v1[3] = x;
		v1[4] = y;
		v1[5] = z;

		x = -wParam / 2f + widthBorderWidth + xParam;
		y = hParam / 2f + yParam;
		z = 0;
		v1[6] = x;
		v1[7] = y;
		v1[8] = z;

		x = -wParam / 2f + widthBorderWidth + xParam;

		y = -hParam / 2f + yParam;
		z = 0;
		v1[9] = x;
		v1[10] = y;
		v1[11] = z;

		// This vertex repeats the one before it, and each later bar starts the same way. Drawn as
		// one 16-vertex triangle strip, the joins therefore produce only zero-area triangles.
		x = -wParam / 2f + widthBorderWidth + xParam;
		y = -hParam / 2f + yParam;
		z = 0;
		v1[12] = x;
		v1[13] = y;
		v1[14] = z;

		x = wParam / 2f + xParam;
		y = -hParam / 2f + yParam;
		z = 0;
		v1[15] = x;
		v1[16] = y;
		v1[17] = z;

		x = -wParam / 2f + widthBorderWidth + xParam;
		y = -hParam / 2f + widthBorderWidth + yParam;
		z = 0;
		v1[18] = x;
		v1[19] = y;
		v1[20] = z;

		x = wParam / 2f + xParam;
		y = -hParam / 2f + widthBorderWidth + yParam;
		z = 0;
		v1[21] = x;
		v1[22] = y;
		v1[23] = z;

		x = wParam / 2f + xParam;
		y = -hParam / 2f + widthBorderWidth + yParam;
		z = 0;
		v1[24] = x;
		v1[25] = y;
		v1[26] = z;

		x = wParam / 2f + xParam;
		y = hParam / 2f + yParam;
		z = 0;
		v1[27] = x;
		v1[28] = y;
		v1[29] = z;

		x = wParam / 2f - widthBorderWidth + xParam;
		y = -hParam / 2f + widthBorderWidth + yParam;
		z = 0;
		v1[30] = x;
		v1[31] = y;
		v1[32] = z;

		x = wParam / 2f - widthBorderWidth + xParam;
		y = hParam / 2f + yParam;
		z = 0;
		v1[33] = x;
		v1[34] = y;
		v1[35] = z;

		x = wParam / 2f - widthBorderWidth + xParam;
		y = hParam / 2f + yParam;
		z = 0;
		v1[36] = x;
		v1[37] = y;
		v1[38] = z;

		x = -wParam / 2f + widthBorderWidth + xParam;
		y = hParam / 2f + yParam;
		z = 0;
		v1[39] = x;
		v1[40] = y;
		v1[41] = z;

		x = wParam / 2f - widthBorderWidth + xParam;
		y = hParam / 2f - widthBorderWidth + yParam;
		z = 0;
		v1[42] = x;
		v1[43] = y;
		v1[44] = z;

		x = -wParam / 2f + widthBorderWidth + xParam;
		y = hParam / 2f - widthBorderWidth + yParam;
		z = 0;
		v1[45] = x;
		v1[46] = y;
		v1[47] = z;
		return v1;
	}

	/**
	 * Four vertices centered on the origin in triangle-strip order: (-w/2, h/2), (-w/2, -h/2),
	 * (w/2, h/2), (w/2, -h/2). This matches the corner order of createTextureCoordinates.
	 */
	public static float[] createRectangleVertices(float w, float h) {
		float[] vertices = new float[12];
		vertices[0] = -w / 2;
		vertices[1] = h / 2;
		vertices[2] = 0;
		vertices[3] = -w / 2;
		vertices[4] = -h / 2;
		vertices[5] = 0;
		vertices[6] = w / 2;
		vertices[7] = h / 2;
		vertices[8] = 0;
		vertices[9] = w / 2;
		vertices[10] = -h / 2;
		vertices[11] = 0;
		return vertices;
	}
	
	/**
	 * Same strip, shifted so its center is (s, t).
	 */
	public static float[] createRectangleVertices(float w, float h, float s, float t) {
		float[] vertices = new float[12];
		vertices[0] = -w / 2 + s;
		vertices[1] = h / 2 + t;
		vertices[2] = 0;
		vertices[3] = -w / 2 + s;
		vertices[4] = -h / 2 + t;
		vertices[5] = 0;
		vertices[6] = w / 2 + s;
		vertices[7] = h / 2 + t;
		vertices[8] = 0;
		vertices[9] = w / 2 + s;
		vertices[10] = -h / 2 + t;
		vertices[11] = 0;
		return vertices;
	}

	/**
	 * Corners in perimeter order, so a line loop draws the outline rather than a diagonal.
	 */
	public static float[] createRectangleVerticesLineLoop(float w, float h) {
		float[] vertices = new float[12];
		vertices[0] = -w / 2;
		vertices[1] = h / 2;
		vertices[2] = 0;
		vertices[3] = -w / 2;;
		vertices[4] = -h / 2;
		vertices[5] = 0;
		vertices[6] = w / 2;
		vertices[7] = -h / 2;
		vertices[8] = 0;
		vertices[9] = w / 2;
		vertices[10] = h / 2;
		vertices[11] = 0;
		return vertices;
	}

	/**
	 * Orders each pair so u0 and v0 are the smaller, then lists the corners as (u0,v0), (u0,v1),
	 * (u1,v0), (u1,v1), the order the strip vertex helpers use. So (1, 1, 0, 0) gives {0,0, 0,1,
	 * 1,0, 1,1}.
	 */
	public static float[] createTextureCoordinates(float u0, float v0, float u1,
			float v1) {
		if (!(u0 < u1)) {
			float t = u1;
			u1 = u0;
			u0 = t;
		}
		if (!(v0 < v1)) {
			float t = v1;
			v1 = v0;
			v0 = t;
		}
		float[] coord = { u0, v0, u0, v1, u1, v0, u1, v1, };
		return coord;
	}

	/**
	 * Returns the smallest power of two not below v, limited to 8..4096. So 300 gives 512, 256
	 * stays 256, zero or a negative gives 8, and 5000 gives 4096.
	 */
	public static int nextPowerOf2(int v) {
		if (v <= 128) {
			if (v <= 32) {
				if (v <= 8) {
					return 8;
				} else if (v <= 16) {
					return 16;
				} else {
					return 32;
				}
			} else {
				if (v <= 64) {
					return 64;
				} else {
					return 128;
				}
			}
		} else {
			if (v <= 1024) {
				if (v <= 256) {
					return 256;
				} else if (v <= 512) {
					return 512;
				} else {
					return 1024;
				}
			} else {
				if (v <= 2048) {
					return 2048;
				} else {
					return 4096;
				}
			}
		}
	}

	/**
	 * Operations on 4-component vectors.
	 */
	public static class Vector4Operation {
		
		/**
		 * Cross product of the x, y, z parts with w set to 0. For (1,0,0) and (0,1,0) it gives
		 * (0,0,1,0).
		 */
		public static float[] outerProduct(float[] a, float[] b) {
			float[] result = new float[4];
			result[0] = a[1] * b[2] - a[2] * b[1];
			result[1] = a[2] * b[0] - a[0] * b[2];
			result[2] = a[0] * b[1] - a[1] * b[0];
			result[3] = 0;
			return result;
		}
		
		/**
		 * Dot product over x, y and z only; w is ignored.
		 */
		public static float innerProduct(float[] a, float[] b) {
			return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
		}

		/**
		 * Scales all four components, w included.
		 */
		public static float[] scale(float[] m, float scale) {
			return new float[] { m[0] * scale, m[1] * scale, m[2] * scale,
					m[3] * scale, };
		}

		/**
		 * Divides all four components by the length of x, y, z. A zero-length vector yields NaN or
		 * infinite values, as float division does.
		 */
		public static float[] normalize(float[] v) {
			float[] result = new float[4];
			float mag = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2]
					* v[2]);
			result[0] = v[0] / mag;
			result[1] = v[1] / mag;
			result[2] = v[2] / mag;
			result[3] = v[3] / mag;
			return result;
		}

		/**
		 * Builds the rotation matrix about axis from the sin and cos values of
		 * FvConstValues.TRIGONOMETRIC_TABLE and applies it to m as a 4-vector. The formula is a
		 * pure rotation only for a unit-length axis. The matrix's last row is all zero, so the
		 * returned w is 0.
		 */
		public static float[] rotate(float[] m, float[/* 3 */] axis, float angle) {
			float s = FvConstValues.TRIGONOMETRIC_TABLE.sin(angle);
			float c = FvConstValues.TRIGONOMETRIC_TABLE.cos(angle);
			float[] rot_mat = new float[16];

			rot_mat[0] = (1 - c) * axis[0] * axis[0] + c;
			rot_mat[1] = (1 - c) * axis[0] * axis[1] + s * axis[2];
			rot_mat[2] = (1 - c) * axis[0] * axis[2] - s * axis[1];
			rot_mat[3] = 0;

			rot_mat[4] = (1 - c) * axis[0] * axis[1] - s * axis[2];
			rot_mat[5] = (1 - c) * axis[1] * axis[1] + c;
			rot_mat[6] = (1 - c) * axis[1] * axis[2] + s * axis[0];
			rot_mat[7] = 0;

			rot_mat[8] = (1 - c) * axis[0] * axis[2] + s * axis[1];
			rot_mat[9] = (1 - c) * axis[1] * axis[2] - s * axis[0];
			rot_mat[10] = (1 - c) * axis[2] * axis[2] + c;
			rot_mat[11] = 0;

			rot_mat[12] = 0;
			rot_mat[13] = 0;
			rot_mat[14] = 0;
			rot_mat[15] = 0;

			return Matrix4Operation.multiply(rot_mat, m);
		}
	}

	/**
	 * Operations on 4x4 column-major matrices.
	 */
	public static class Matrix4Operation {
		
		/**
		 * Returns a new array from Matrix.invertM; m itself is not written.
		 */
		public static float[] invert(float[] m) {
			float[] result = new float[MATRIX_SIZE];
			Matrix.invertM(result, 0, m, 0);
			return result;
		}

		/**
		 * Returns a new transposed array.
		 */
		public static float[] transpose(float[] m) {
			float[] result = new float[MATRIX_SIZE];
			Matrix.transposeM(result, 0, m, 0);
			return result;
		}

		/**
		 * 
		 * <pre>
		 * [0  4   8  12][x]   [xout]
		 * [1  5   9  13][y] = [yout]
		 * [2  6  10  14][z]   [zout]
		 * [3  7  11  15][w]   [wout]
		 * </pre>
		 */
		public static float[] multiply(float[] m, float[] v) {
			// The result goes into a new array, and neither input is written.
			float[] result = new float[4];
			Matrix.multiplyMV(result, 0, m, 0, v, 0);
			return result;
		}
	}
}
