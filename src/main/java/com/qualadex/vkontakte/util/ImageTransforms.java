/*
 * Image utilities: an in-place blur over a bitmap's pixels, a decode that downsamples a content
 * Uri image and turns it upright by its EXIF orientation, JPEG saving, and an image-view load that
 * shows and hides a progress bar. The three nested transform classes follow one pattern. Each
 * takes a bitmap from pool.get, or creates a new ARGB_8888 one when that gives null. It draws the
 * source into it, either cropped to a circle, with rounded corners, or copied and passed through
 * fastBlur. It then hands the result and the pool to BitmapResource.obtain. The blur and the transforms share
 * no state.
 */
package com.qualadex.vkontakte.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.qualadex.vkontakte.Program;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

public class ImageTransforms {
    /**
     * Blurs the bitmap in place with a sliding window of 2*radius+1 pixels. Weights fall off
     * linearly from radius+1 at the centre to 1 at the ends. The first pass runs along each row
     * into the r, g and b arrays, and the second runs down each column back into pix. Alpha is
     * kept, and a radius below 1 leaves the bitmap untouched. Any exception, such as setPixels on
     * an immutable bitmap, is printed and leaves the pixels as they were.
     */
    public static void fastBlur(Bitmap sentBitmap, int radius) {
        if (radius < 1) {
            return;
        }
        try {
            Bitmap bitmap = sentBitmap;
            int radius2 = radius;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pix = new int[w * h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            int wh = w * h;
            // div is the window width; with radius 8 it is 17.
            int div = (radius2 + radius2) + 1;
            int[] r = new int[wh];
            int[] g = new int[wh];
            int[] b = new int[wh];
            int[] vmin = new int[Math.max(w, h)];
            // The weights radius+1-|i| add up to (radius+1) squared, which is what divsum becomes.
            // dv turns dividing a weighted sum by that total into one array read. With radius 8,
            // divsum is 81 and dv has 20736 entries, enough for the largest sum 255*81 = 20655.
            int divsum = (div + 1) >> 1;
            divsum *= divsum;
            int[] dv = new int[divsum * 256];
            for (int i = 0; i < dv.length; i++) {
                dv[i] = i / divsum;
            }
            // stack is a ring buffer holding the r, g, b of the div pixels now in the window;
            // stackpointer marks the centre entry.
            int[][] stack = (int[][]) Array.newInstance(int.class, div, 3);
            int stackpointer = 0;
            // running pixel index and start of the current row
            int yi = 0;
            int yw = 0;
            // r1 is the centre weight; an entry i steps from the centre weighs r1-|i|.
            int r1 = radius2 + 1;
            // Horizontal pass: for each row, prime the window around x 0, then slide it right one
            // pixel at a time.
            for (int y = 0; y < h; y++) {
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                // bsum2 is the window offset, running from -radius to radius. Offsets past the
                // row's ends are clamped to the first or last pixel, so the edge colour repeats.
                int bsum2 = -radius2;
                while (bsum2 <= radius2) {
                    int p = pix[yi + Math.min(wm, Math.max(bsum2, 0))];
                    int[] sir = stack[bsum2 + radius2];
                    // Split the packed pixel into its red, green and blue bytes.
                    sir[0] = (p & 16711680) >> 16;
                    sir[1] = (p & 65280) >> 8;
                    sir[2] = p & 255;
                    int rbs = r1 - Math.abs(bsum2);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    // Pixels right of centre go to the in sums because they gain weight as the
                    // window moves right. The centre and pixels to its left go to the out sums
                    // because they lose weight.
                    if (bsum2 > 0) {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    } else {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    }
                    bsum2++;
                }
                stackpointer = radius2;
                for (int x = 0; x < w; x++) {
                    // Emit the current average, then update the sums for the next x. Subtracting
                    // the out sums lowers every left-side weight by one. The oldest stack entry
                    // then leaves and the pixel at x+radius+1 enters. Adding the in sums raises
                    // every right-side weight by one.
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    // Adding div keeps the index non-negative. Since div is 2*radius+1, this slot
                    // is stackpointer+radius+1 modulo div, the oldest entry in the window.
                    int stackstart = (stackpointer - radius2) + div;
                    int[] sir2 = stack[stackstart % div];
                    routsum -= sir2[0];
                    goutsum -= sir2[1];
                    boutsum -= sir2[2];
                    // vmin holds the column entering the window for each x, clamped to the last
                    // column; it is filled on the first row and reused for every later row.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radius2 + 1, wm);
                    }
                    int p2 = pix[yw + vmin[x]];
                    sir2[0] = (p2 & 16711680) >> 16;
                    sir2[1] = (p2 & 65280) >> 8;
                    sir2[2] = p2 & 255;
                    rinsum += sir2[0];
                    ginsum += sir2[1];
                    binsum += sir2[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    // Advance the centre; the new centre pixel moves from the in sums to the out
                    // sums, since from here on its weight falls.
                    stackpointer = (stackpointer + 1) % div;
                    sir2 = stack[stackpointer % div];
                    routsum += sir2[0];
                    goutsum += sir2[1];
                    boutsum += sir2[2];
                    rinsum -= sir2[0];
                    ginsum -= sir2[1];
                    binsum -= sir2[2];
                    yi++;
                }
                yw += w;
            }
            // Vertical pass over the row-blurred r, g, b arrays, column by column, writing the
            // results into pix.
            for (int x2 = 0; x2 < w; x2++) {
                int rinsum2 = 0;
                int ginsum2 = 0;
                int binsum2 = 0;
                int routsum2 = 0;
                int goutsum2 = 0;
                int boutsum2 = 0;
                int rsum2 = 0;
                int gsum2 = 0;
                int bsum3 = 0;
                // yp is a pixel offset of whole rows; it starts radius rows above the top, and
                // Math.max(0, yp) clamps those rows to row 0.
                int yp = (-radius2) * w;
                int i3 = -radius2;
                while (i3 <= radius2) {
                    int yi3 = Math.max(0, yp) + x2;
                    int[] sir3 = stack[i3 + radius2];
                    sir3[0] = r[yi3];
                    sir3[1] = g[yi3];
                    sir3[2] = b[yi3];
                    int rbs2 = r1 - Math.abs(i3);
                    rsum2 += r[yi3] * rbs2;
                    gsum2 += g[yi3] * rbs2;
                    bsum3 += b[yi3] * rbs2;
                    if (i3 > 0) {
                        rinsum2 += sir3[0];
                        ginsum2 += sir3[1];
                        binsum2 += sir3[2];
                    } else {
                        routsum2 += sir3[0];
                        goutsum2 += sir3[1];
                        boutsum2 += sir3[2];
                    }
                    // yp stops advancing at the last row, so window rows below the image repeat
                    // the bottom row.
                    if (i3 < hm) {
                        yp += w;
                    }
                    i3++;
                }
                int yi2 = x2;
                int stackpointer2 = radius2;
                for (int y3 = 0; y3 < h; y3++) {
                    // Keep the original alpha byte and pack the three averaged channels under it.
                    // Writing into pix is fine because this pass reads only r, g and b.
                    pix[yi2] = (pix[yi2] & -16777216) | (dv[rsum2] << 16) | (dv[gsum2] << 8) | dv[bsum3];
                    rsum2 -= routsum2;
                    gsum2 -= goutsum2;
                    bsum3 -= boutsum2;
                    int stackstart2 = (stackpointer2 - radius2) + div;
                    int[] sir4 = stack[stackstart2 % div];
                    routsum2 -= sir4[0];
                    goutsum2 -= sir4[1];
                    boutsum2 -= sir4[2];
                    if (x2 == 0) {
                        // On the first column vmin is overwritten with the offset of the row
                        // entering the window, clamped to the last row. This happens before any
                        // read for that y3, so no column value from the row pass is read here.
                        vmin[y3] = Math.min(y3 + r1, hm) * w;
                    }
                    int p3 = vmin[y3] + x2;
                    sir4[0] = r[p3];
                    sir4[1] = g[p3];
                    sir4[2] = b[p3];
                    rinsum2 += sir4[0];
                    ginsum2 += sir4[1];
                    binsum2 += sir4[2];
                    rsum2 += rinsum2;
                    gsum2 += ginsum2;
                    bsum3 += binsum2;
                    stackpointer2 = (stackpointer2 + 1) % div;
                    sir4 = stack[stackpointer2];
                    routsum2 += sir4[0];
                    goutsum2 += sir4[1];
                    boutsum2 += sir4[2];
                    rinsum2 -= sir4[0];
                    ginsum2 -= sir4[1];
                    binsum2 -= sir4[2];
                    yi2 += w;
                }
            }
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes the image at uri so its longer side is at most size pixels, rotated upright by its
     * EXIF orientation. It opens the uri three times: for bounds only, for a decode with a
     * whole-number sample size, and for EXIF. size must not be zero, since it divides the original
     * size.
     */
    public static Bitmap loadScaledBitmap(Uri uri, int size)
    {
        int orientation = 0;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap src = null;
        try {
            InputStream is = Program.getAppContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, o);
            if (is != null) {
                is.close();
            }
        } catch (IOException ignored) {}

        int originalSize = (Math.max(o.outWidth, o.outHeight));

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Example: a 4000x3000 image with size 1000 gives scale 4; a scale of 0 or 1 leaves
        // inSampleSize at its default.
        int scale = originalSize/size;
        if (scale > 1) {
            opts.inSampleSize = scale;
        }
        InputStream is = null;
        InputStream exifStream = null;
        try {
            is = Program.getAppContext().getContentResolver().openInputStream(uri);
            src = BitmapFactory.decodeStream(is, null, opts);
            // detect rotation
            exifStream = Program.getAppContext().getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(exifStream);
            // Only the three pure rotations map to degrees; any other value, including the default
            // 1 and the mirrored orientations, leaves orientation at 0.
            int orientationConst = exif.getAttributeInt("Orientation", 1);
            if(orientationConst == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if(orientationConst == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if(orientationConst == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }
            exifStream.close();
            is.close();
        } catch (IOException ignored) {
        } finally {
            closeQuietly(exifStream);
            closeQuietly(is);
        }
        if (src == null) {
            return null;
        }
        // opts.outWidth and outHeight are the decoded dimensions, which the sample size can leave
        // above size. The factor then brings the longer side down to exactly size: 1500 with size
        // 1000 gives about 0.667, while anything within size keeps factor 1.
        int opts_size = Math.max(opts.outWidth, opts.outHeight);
        float factor = opts_size > size ? (float)size / opts_size : 1;
        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        // The rotation is applied after the scale. createBitmap applies the combined matrix to the
        // whole decoded bitmap without filtering.
        if (orientation != 0) {
            matrix.postRotate(orientation);
        }
        return Bitmap.createBitmap(src, 0, 0, opts.outWidth, opts.outHeight, matrix, false);
    }


    /**
     * Shows the progress bar, then builds a request that starts at Glide.with with the uri and
     * DiskCacheStrategy.SOURCE, attaches a listener and ends with .into(view). Both listener methods hide the
     * progress bar and return false, so it is hidden whichever one runs.
     */
    public static void loadImage(ImageView view, String uri, final ProgressBar progress)
    {
        progress.setVisibility(View.VISIBLE);
        Glide.with(Program.getAppContext()).load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progress.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progress.setVisibility(View.INVISIBLE);
                return false;
            }
        }).into(view);
    }



    /**
     * Writes the bitmap as JPEG at quality 60 to the given path, replacing any existing file.
     * Returns false for a null bitmap, an empty name or any exception, and true once the stream is
     * closed.
     */
    public static boolean saveBitmapAsJpeg (Bitmap bitmap, String filename)
    {
        if (bitmap == null || TextUtils.isEmpty(filename)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Crops the source to a centred square whose side is the shorter dimension and paints it as an
     * anti-aliased disc. When fade is true it darkens the disc, and a positive borderWidth from
     * setBorderWidth adds a white ring.
     */
    public static class CircleTransform implements Transformation<Bitmap> {
        private BitmapPool pool = Glide.get(Program.getAppContext()).getBitmapPool();
        private float borderWidth;
        private boolean fade;

        @Override
        public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
            Bitmap source = resource.get();
            int size = Math.min(source.getWidth(), source.getHeight());

            // Example: a 300x200 source gives size 200, x 50 and y 0; translating the shader by
            // -50 brings the middle square to the canvas origin.
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (squared == null) {
                squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(squared);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float radius = size / 2f;
            canvas.drawCircle(radius, radius, radius, paint);

            if (fade) {
                Paint p = new Paint();
                p.setStrokeWidth(borderWidth);
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.BLACK);
                // Alpha 64 of 255 lays a mostly transparent black veil over the whole disc; the
                // stroke width set above has no effect on a fill.
                p.setAlpha(64);
                canvas.drawCircle(radius, radius, radius, p);
            }

            if (borderWidth > 0) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setStrokeWidth(borderWidth);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.WHITE);
                // The stroke is centred on its circle, so shrinking the radius by half the width
                // keeps the whole ring inside the bitmap.
                canvas.drawCircle(radius, radius, radius - borderWidth / 2, p);
            }
            return BitmapResource.obtain(squared, pool);
        }

        /**
         * Stores the width after Program.dpToPx and returns this, so the call chains after
         * construction.
         */
        public CircleTransform setBorderWidth(float width) {
            borderWidth = Program.dpToPx(width);
            return this;
        }

        @Override
        public String getId() {
            return "CircleTransform(border="+borderWidth+",fade=" + fade +")";
        }
    }


    /**
     * Draws the source at its own size as a rounded rectangle with the given corner radius. It
     * adds the same optional fade and white border as CircleTransform, with the fade at alpha 32.
     */
    public static class RoundedCornersTransform implements Transformation<Bitmap> {
        private BitmapPool pool = Glide.get(Program.getAppContext()).getBitmapPool();
        private int radius;
        private float borderWidth;
        private boolean fade;

        public RoundedCornersTransform(int cornerRadius) {
            radius = cornerRadius;
        }


        @Override
        public Resource<Bitmap> transform(final Resource<Bitmap> resource, final int outWidth, final int outHeight) {
            Bitmap source = resource.get();
            int w = source.getWidth();
            int h = source.getHeight();
            Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Canvas c = new Canvas(result);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            c.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);

            if (fade) {
                Paint p = new Paint();
                p.setStrokeWidth(borderWidth);
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.BLACK);
                p.setAlpha(32);
                c.drawRoundRect(new RectF(0, 0, w, h), radius, radius, p);
            }

            if (borderWidth > 0) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setStrokeWidth(borderWidth);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.WHITE);
                // Insetting by half the stroke keeps the border inside the bitmap; with w 100 and
                // border 4 the rectangle spans 2 to 98.
                c.drawRoundRect(new RectF(borderWidth/2,borderWidth/2,(w-borderWidth/2),(h-borderWidth/2)), radius, radius, p);
            }
            return BitmapResource.obtain(result, pool);
        }

        public RoundedCornersTransform setBorderWidth(float width) {
            borderWidth = Program.dpToPx(width);
            return this;
        }

        @Override
        public String getId() {
            return "RoundedCornersTransform(radius="+radius+",border="+borderWidth+",fade=" + fade +")";
        }
    }


    /**
     * Copies the source into a same-size ARGB_8888 bitmap and blurs that copy in place at radius
     * 8, a 17-pixel window, so the source pixels are not rewritten.
     */
    public static class BlurTransform implements Transformation<Bitmap> {
        private BitmapPool pool = Glide.get(Program.getAppContext()).getBitmapPool();

        @Override
        public Resource<Bitmap> transform(final Resource<Bitmap> resource, final int outWidth, final int outHeight) {
            Bitmap source = resource.get();
            int w = source.getWidth();
            int h = source.getHeight();
            Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            // fastBlur needs a bitmap it can rewrite; when pool.get gives null, Bitmap.createBitmap
            // supplies a mutable one.
            canvas.drawBitmap(source, 0, 0, new Paint());
            fastBlur(result, 8);
            return BitmapResource.obtain(result, pool);
        }

        @Override
        public String getId() {
            return "BlurTransform()";
        }
    }
}
