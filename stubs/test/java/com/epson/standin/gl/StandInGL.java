// Stand-in for the device's OpenGL ES 1.1 implementation (GL10, GL11, GL11ExtensionPack) under Robolectric.
// Nothing reaches a screen; it keeps the state the framework reads back (matrix stacks, ids, bindings,
// viewport, blend, colour, enabled caps, extensions, no errors) and rasterises flat or nearest-sampled
// triangles into framebuffer-object targets, so glReadPixels answers off-screen picking passes.
// Bitmap uploads are not kept: draws textured from them are skipped.
package com.epson.standin.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class StandInGL implements InvocationHandler {
    /**
     * A fixed list, unlike a device's driver, which reports the extensions it actually has.
     */
    static final String EXTENSIONS = "GL_OES_single_precision GL_OES_matrix_get GL_OES_framebuffer_object "
            + "GL_OES_rgb8_rgba8 GL_OES_packed_depth_stencil GL_OES_depth24 GL_OES_stencil8";

    /** A texture: size and, while its content is known, its pixels (RGBA packed, null = all zero). */
    private static final class Tex {
        int w, h;
        boolean known = true;
        int[] rgba;
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11ExtensionPack.class}, this);
    private final Map<Integer, ArrayDeque<float[]>> stacks = new HashMap<>();
    private final Map<Integer, float[]> matrices = new HashMap<>();
    private int mode = GL10.GL_MODELVIEW, nextId = 1, fbo, tex;
    private int blendSrc = GL10.GL_ONE, blendDst = GL10.GL_ZERO, depthFunc = GL10.GL_LESS;
    private final int[] viewport = new int[4];
    private final float[] color = {1, 1, 1, 1}, clearColor = new float[4];
    private float clearDepth = 1;
    private final Set<Integer> enabled = new HashSet<>();
    private final Map<Integer, Tex> textures = new HashMap<>();
    private final Map<Integer, Integer> fboColor = new HashMap<>();
    private final Map<Integer, float[]> fboDepth = new HashMap<>();
    private FloatBuffer vertices, texCoords;
    private int vertexSize = 3, vertexStep = 3, texCoordStep = 2;

    public StandInGL() {
        for (int m : new int[] {GL10.GL_MODELVIEW, GL10.GL_PROJECTION, GL10.GL_TEXTURE}) {
            stacks.put(m, new ArrayDeque<>());
            matrices.put(m, identity());
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        String n = method.getName();
        switch (n) {
            case "glMatrixMode": mode = i(a[0]); return null;
            case "glLoadIdentity": matrices.put(mode, identity()); return null;
            case "glPushMatrix": stacks.get(mode).push(matrices.get(mode).clone()); return null;
            // Popping an empty stack leaves the matrix as it is and records nothing, unlike GL,
            // which sets GL_STACK_UNDERFLOW; glGetError here always answers 0.
            case "glPopMatrix": if (!stacks.get(mode).isEmpty()) matrices.put(mode, stacks.get(mode).pop()); return null;
            case "glLoadMatrixf": matrices.put(mode, matrix(a)); return null;
            case "glMultMatrixf": multiply(matrix(a)); return null;
            case "glTranslatef": { float[] t = identity(); t[12] = f(a[0]); t[13] = f(a[1]); t[14] = f(a[2]); multiply(t); return null; }
            case "glScalef": { float[] s = identity(); s[0] = f(a[0]); s[5] = f(a[1]); s[10] = f(a[2]); multiply(s); return null; }
            case "glRotatef": { float[] r = new float[16]; android.opengl.Matrix.setRotateM(r, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3])); multiply(r); return null; }
            case "glOrthof": { float[] o = new float[16]; android.opengl.Matrix.orthoM(o, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5])); multiply(o); return null; }
            case "glGetFloatv": put(getFloats(i(a[0])), a); return null;
            case "glGetIntegerv": put(getInts(i(a[0])), a); return null;
            case "glIsEnabled": return enabled.contains(i(a[0]));
            // Every name but GL_EXTENSIONS, vendor and renderer included, gets this one version
            // string, unlike a device, which answers each name with its own.
            case "glGetString": return i(a[0]) == GL10.GL_EXTENSIONS ? EXTENSIONS : "OpenGL ES-CM 1.1";
            case "glGenTextures": case "glGenFramebuffersOES": case "glGenRenderbuffersOES":
                for (int k = 0; k < i(a[0]); k++) {
                    if (a[1] instanceof int[]) ((int[]) a[1])[i(a[2]) + k] = nextId++;
                    else ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + k, nextId++);
                }
                return null;
            case "glViewport": for (int k = 0; k < 4; k++) viewport[k] = i(a[k]); return null;
            case "glBindFramebufferOES": fbo = i(a[1]); return null;
            case "glBindTexture": tex = i(a[1]); return null;
            case "glBlendFunc": blendSrc = i(a[0]); blendDst = i(a[1]); return null;
            case "glColor4f": for (int k = 0; k < 4; k++) color[k] = f(a[k]); return null;
            case "glColor4x": for (int k = 0; k < 4; k++) color[k] = i(a[k]) / 65536f; return null;
            case "glEnable": enabled.add(i(a[0])); return null;
            case "glDisable": enabled.remove(i(a[0])); return null;
            // The pixels passed are dropped and the texture reads as all zero, so textured draws
            // from it multiply the colour to zero, unlike GL, which samples the uploaded image.
            case "glTexImage2D": { Tex t = new Tex(); t.w = i(a[3]); t.h = i(a[4]); textures.put(tex, t); return null; }
            case "glTexSubImage2D": case "glCopyTexImage2D": {
                Tex t = textures.computeIfAbsent(tex, k -> new Tex());
                t.known = false;
                t.rgba = null;
                if (n.equals("glCopyTexImage2D")) { t.w = i(a[5]); t.h = i(a[6]); }
                return null;
            }
            case "glDeleteTextures": case "glDeleteFramebuffersOES":
                for (int k = 0; k < i(a[0]); k++) {
                    int id = a[1] instanceof int[] ? ((int[]) a[1])[i(a[2]) + k] : ((IntBuffer) a[1]).get(((IntBuffer) a[1]).position() + k);
                    if (n.equals("glDeleteTextures")) { textures.remove(id); if (id == tex) tex = 0; }
                    else { fboColor.remove(id); fboDepth.remove(id); if (id == fbo) fbo = 0; }
                }
                return null;
            case "glFramebufferTexture2DOES": fboColor.put(fbo, i(a[3])); fboDepth.remove(fbo); return null;
            // The type argument is ignored and data is always read as floats, unlike GL, which
            // also takes fixed, short and byte arrays; client-state enables are not checked
            // either.
            case "glVertexPointer": vertexSize = i(a[0]); vertexStep = step(a, vertexSize); vertices = floats(a[3]); return null;
            case "glTexCoordPointer": texCoordStep = step(a, i(a[0])); texCoords = floats(a[3]); return null;
            case "glClearColor": for (int k = 0; k < 4; k++) clearColor[k] = f(a[k]); return null;
            case "glClearDepthf": clearDepth = Math.max(0, Math.min(1, f(a[0]))); return null;
            case "glDepthFunc": depthFunc = i(a[0]); return null;
            case "glClear": clear(i(a[0])); return null;
            case "glDrawArrays": draw(i(a[0]), i(a[1]), i(a[2])); return null;
            case "glReadPixels": readPixels(i(a[0]), i(a[1]), i(a[2]), i(a[3]), (Buffer) a[6]); return null;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            case "toString": return "StandInGL";
            default: break;   // glGetError and every other call: no-op answering 0/false
        }
        Class<?> r = method.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        return r == float.class ? (Object) 0f : null;
    }

    private static float f(Object o) { return ((Number) o).floatValue(); }

    private static int i(Object o) { return ((Number) o).intValue(); }

    private static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    private void multiply(float[] m) {
        float[] r = new float[16];
        android.opengl.Matrix.multiplyMM(r, 0, matrices.get(mode), 0, m, 0);
        matrices.put(mode, r);
    }

    private static float[] matrix(Object[] a) {
        float[] m = new float[16];
        if (a[0] instanceof float[]) System.arraycopy((float[]) a[0], i(a[1]), m, 0, 16);
        else ((FloatBuffer) a[0]).duplicate().get(m);
        return m;
    }

    private static int step(Object[] a, int size) { return i(a[2]) == 0 ? size : i(a[2]) / 4; }

    private static FloatBuffer floats(Object b) {
        return b instanceof ByteBuffer ? ((ByteBuffer) b).asFloatBuffer() : ((FloatBuffer) b).slice();
    }

    /** Writes values to an array (at offset a[2]) or a buffer (from its position, leaving it there). */
    private static void put(float[] v, Object[] a) {
        if (a[1] instanceof float[]) System.arraycopy(v, 0, a[1], i(a[2]), Math.min(v.length, ((float[]) a[1]).length - i(a[2])));
        else { FloatBuffer b = (FloatBuffer) a[1]; for (int k = 0; k < v.length && b.position() + k < b.limit(); k++) b.put(b.position() + k, v[k]); }
    }

    private static void put(int[] v, Object[] a) {
        if (a[1] instanceof int[]) System.arraycopy(v, 0, a[1], i(a[2]), Math.min(v.length, ((int[]) a[1]).length - i(a[2])));
        else { IntBuffer b = (IntBuffer) a[1]; for (int k = 0; k < v.length && b.position() + k < b.limit(); k++) b.put(b.position() + k, v[k]); }
    }

    private float[] getFloats(int pname) {
        switch (pname) {
            case GL11.GL_MODELVIEW_MATRIX: return matrices.get(GL10.GL_MODELVIEW).clone();
            case GL11.GL_PROJECTION_MATRIX: return matrices.get(GL10.GL_PROJECTION).clone();
            case GL11.GL_TEXTURE_MATRIX: return matrices.get(GL10.GL_TEXTURE).clone();
            case GL11.GL_CURRENT_COLOR: return color.clone();
            default: return new float[] {0};
        }
    }

    private int[] getInts(int pname) {
        switch (pname) {
            case GL11.GL_VIEWPORT: return viewport.clone();
            case GL11ExtensionPack.GL_FRAMEBUFFER_BINDING_OES: return new int[] {fbo};
            case GL11.GL_BLEND_SRC: case GL11ExtensionPack.GL_BLEND_SRC_RGB: case GL11ExtensionPack.GL_BLEND_SRC_ALPHA: return new int[] {blendSrc};
            case GL11.GL_BLEND_DST: case GL11ExtensionPack.GL_BLEND_DST_RGB: case GL11ExtensionPack.GL_BLEND_DST_ALPHA: return new int[] {blendDst};
            case GL11.GL_MATRIX_MODE: return new int[] {mode};
            // Other queries, device limits included, answer a single zero, unlike GL, which
            // reports the real values.
            default: return new int[] {0};
        }
    }

    /** The colour texture of the bound framebuffer object; null when drawing to the screen. */
    private Tex target() {
        Integer t = fbo == 0 ? null : fboColor.get(fbo);
        return t == null ? null : textures.get(t);
    }

    private void clear(int bits) {
        Tex t = target();
        if (t == null) return;
        if ((bits & GL10.GL_COLOR_BUFFER_BIT) != 0) {
            int c = pack(clearColor);
            t.rgba = c == 0 ? null : new int[t.w * t.h];
            if (c != 0) Arrays.fill(t.rgba, c);
            t.known = true;
        }
        if ((bits & GL10.GL_DEPTH_BUFFER_BIT) != 0) {
            float[] d = new float[t.w * t.h];
            Arrays.fill(d, clearDepth);
            fboDepth.put(fbo, d);
        }
    }

    private static int channel(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }

    private static int pack(float[] c) { return channel(c[0]) << 24 | channel(c[1]) << 16 | channel(c[2]) << 8 | channel(c[3]); }

    private static float[] unpack(int p) { return new float[] {(p >>> 24) / 255f, (p >>> 16 & 255) / 255f, (p >>> 8 & 255) / 255f, (p & 255) / 255f}; }

    /** Vertex idx in window coordinates: x, y, depth, s, t. */
    private float[] transform(int idx) {
        float[] v = {0, 0, 0, 1}, c = new float[4], mvp = new float[16];
        for (int k = 0; k < vertexSize && k < 3; k++) v[k] = vertices.get(idx * vertexStep + k);
        android.opengl.Matrix.multiplyMM(mvp, 0, matrices.get(GL10.GL_PROJECTION), 0, matrices.get(GL10.GL_MODELVIEW), 0);
        android.opengl.Matrix.multiplyMV(c, 0, mvp, 0, v, 0);
        boolean tc = texCoords != null && idx * texCoordStep + 1 < texCoords.limit();
        return new float[] {viewport[0] + (c[0] / c[3] + 1) * viewport[2] / 2, viewport[1] + (c[1] / c[3] + 1) * viewport[3] / 2,
                (c[2] / c[3] + 1) / 2, tc ? texCoords.get(idx * texCoordStep) : 0, tc ? texCoords.get(idx * texCoordStep + 1) : 0};
    }

    private void draw(int primitive, int first, int count) {
        Tex t = target();
        if (t == null || vertices == null || (first + count - 1) * vertexStep + vertexSize > vertices.limit()) return;
        Tex src = enabled.contains(GL10.GL_TEXTURE_2D) && tex != 0 ? textures.get(tex) : null;
        if (enabled.contains(GL10.GL_TEXTURE_2D) && tex != 0 && (src == null || !src.known)) return;
        float[][] p = new float[count][];
        for (int k = 0; k < count; k++) p[k] = transform(first + k);
        // Only triangles, strips and fans are drawn; points and lines leave the target as it is,
        // unlike GL.
        for (int k = 2; k < count; k++) {
            if (primitive == GL10.GL_TRIANGLE_STRIP) triangle(t, src, p[k - 2], p[k - 1], p[k]);
            else if (primitive == GL10.GL_TRIANGLE_FAN) triangle(t, src, p[0], p[k - 1], p[k]);
            else if (primitive == GL10.GL_TRIANGLES && k % 3 == 2) triangle(t, src, p[k - 2], p[k - 1], p[k]);
        }
    }

    private void triangle(Tex t, Tex src, float[] a, float[] b, float[] c) {
        float area = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        if (area == 0 || Float.isNaN(area)) return;
        int x0 = Math.max(0, (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0])))), x1 = Math.min(t.w - 1, (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0]))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1])))), y1 = Math.min(t.h - 1, (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1]))));
        float[] depth = enabled.contains(GL10.GL_DEPTH_TEST) ? fboDepth.get(fbo) : null;
        // Any other enabled blend function pair writes the source colour unblended, unlike GL.
        boolean blend = enabled.contains(GL10.GL_BLEND) && blendSrc == GL10.GL_SRC_ALPHA && blendDst == GL10.GL_ONE_MINUS_SRC_ALPHA;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                float w0 = ((b[0] - px) * (c[1] - py) - (b[1] - py) * (c[0] - px)) / area;
                float w1 = ((c[0] - px) * (a[1] - py) - (c[1] - py) * (a[0] - px)) / area;
                float w2 = 1 - w0 - w1;
                if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                int at = y * t.w + x;
                if (depth != null) {
                    float z = w0 * a[2] + w1 * b[2] + w2 * c[2];
                    // Depth functions other than these three let every fragment pass, unlike GL,
                    // where for example GL_GREATER or GL_EQUAL reject some.
                    if (depthFunc == GL10.GL_LEQUAL ? z > depth[at] : depthFunc == GL10.GL_LESS ? z >= depth[at] : depthFunc == GL10.GL_NEVER) continue;
                    depth[at] = z;
                }
                float[] col = color.clone();
                if (src != null) {
                    float u = w0 * a[3] + w1 * b[3] + w2 * c[3], v = w0 * a[4] + w1 * b[4] + w2 * c[4];
                    // Coordinates outside 0..1 clamp to the edge texel, unlike GL's default
                    // GL_REPEAT wrap, and the GL_TEXTURE matrix is never applied to them.
                    int sx = Math.max(0, Math.min(src.w - 1, (int) Math.floor(u * src.w)));
                    int sy = Math.max(0, Math.min(src.h - 1, (int) Math.floor(v * src.h)));
                    float[] s = unpack(src.rgba == null ? 0 : src.rgba[sy * src.w + sx]);
                    for (int k = 0; k < 4; k++) col[k] *= s[k];
                }
                if (t.rgba == null) t.rgba = new int[t.w * t.h];
                if (blend) {
                    float[] d = unpack(t.rgba[at]);
                    float al = col[3];
                    for (int k = 0; k < 4; k++) col[k] = col[k] * al + d[k] * (1 - al);
                }
                t.rgba[at] = pack(col);
            }
        }
    }

    /**
     * Format and type are ignored: four RGBA bytes are always written per pixel, and with no
     * framebuffer object bound every byte is zero, unlike GL, which reads the window.
     */
    private void readPixels(int x, int y, int w, int h, Buffer out) {
        Tex t = target();
        ByteBuffer bb = (ByteBuffer) out;
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int v = t != null && t.rgba != null && x + xx < t.w && y + yy < t.h ? t.rgba[(y + yy) * t.w + x + xx] : 0;
                for (int k = 0; k < 4; k++) bb.put(bb.position() + (yy * w + xx) * 4 + k, (byte) (v >>> (24 - 8 * k)));
            }
        }
    }
}
