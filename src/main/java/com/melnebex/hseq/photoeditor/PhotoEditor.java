/*
 * Lets the user draw freehand over a stored JPEG and save the result beside it. loadImage decodes
 * the earlier edited copy when there is one, else the original, and copies it into a mutable
 * bitmap that a Canvas draws on and the ImageView shows. onWindowFocusChanged measures how the
 * image sits inside the view, and onTouch uses those offsets and the scale factor to turn finger
 * positions into bitmap coordinates for line segments. The color and stroke dialogs call back to
 * change the shared Paint, and the save button writes the drawn bitmap as JPEG to the edited path.
 */
package com.melnebex.hseq.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.views.ASImageButton;

/**
 * Loads a photo from the device and lets the user draw on it with a finger.
 */
public class PhotoEditor extends BaseHSEQActivity implements View.OnTouchListener, ColorPickerDialog.OnColorPickedListener, StrokePickerDialog.OnStrokePickedListener {
    private LinearLayout mainLayout;
    private LinearLayout buttonsLayout;
    private Button strokeButton;
    private Button colorButton;
    private Button clearButton;
    private Button saveButton;
    private ImageView imageView;
    /**
     * editedFilePath is the save target and is also tried first by loadImage, so reopening the
     * editor resumes the last saved drawing.
     */
    private String filePath, editedFilePath;

    Bitmap bmp;
    /**
     * alteredBitmap is the mutable copy the canvas writes to; bmp is only the decoded source.
     */
    Bitmap alteredBitmap;
    Canvas canvas;
    Paint paint;
    BitmapFactory.Options bmpFactoryOptions;
    Matrix matrix;
    /**
     * downx and downy hold the end of the last drawn segment, in bitmap pixels.
     */
    float downx = 0;
    float downy = 0;
    float upx = 0;
    float upy = 0;

    private int screenWidth, screenHeight;
    private int currentStrokeWidth = 5;
    /**
     * fix multiplies view distances into bitmap distances; the per-axis values are first set from
     * the screen size, then fix is overwritten once the view is laid out.
     */
    private double horizontalFix = 1, verticalFix = 1, fix =1;
    private int horizontalOffset = 0, verticalOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor);
        setTopColor();

        findViewById(R.id.fingerpaint_commands).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

        ((ASImageButton) findViewById(no.melnebex.hseq.steconfer.R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        filePath = getIntent().getExtras().getString("filepath");
        // Replaces every .jpg in the path, e.g. /a/p.jpg becomes /a/p_edit.jpg; a path without
        // .jpg such as /a/p.png is left unchanged and then gets the suffix appended, becoming
        // /a/p.png_edit.jpg.
        editedFilePath = filePath.replace(".jpg", "_edit.jpg");
        if (editedFilePath.equals(filePath)) {
            editedFilePath = filePath + "_edit.jpg";
        }

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.fingerpaint_commands);
        strokeButton = (Button) findViewById(R.id.fingerpaint_stroke);
        colorButton = (Button) findViewById(R.id.fingerpaint_color);
        clearButton = (Button) findViewById(R.id.fingerpaint_clear);
        saveButton = (Button) findViewById(R.id.fingerpaint_save);

        strokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StrokePickerDialog(v.getContext(), PhotoEditor.this, currentStrokeWidth).show();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(v.getContext(), PhotoEditor.this).show();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canvas stays null when loadImage failed. Clearing redraws the original file, not
                // the edited copy, so earlier saved drawings also vanish from the canvas.
                if (canvas != null) {
                    bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
                    canvas.drawBitmap(bmp, new Matrix(), paint);
                    imageView.invalidate();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor closes only after a successful write; on any exception it stays open
                // and shows a toast.
                if (alteredBitmap!=null) {
                    FileOutputStream out;
                    try {
                        File file = new File(editedFilePath);
                        out = new FileOutputStream(file);
                        alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(v.getContext(), "Error while saving", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        imageView = (ImageView) this.findViewById(no.melnebex.hseq.steconfer.R.id.imageView);
        loadImage();
    }

    private void loadImage() {
        try {
            bmpFactoryOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set the decoder only fills the size fields and returns null;
            // the second call returns the full bitmap, or null when the edited file does not
            // exist.
            bmpFactoryOptions.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);
            bmpFactoryOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);
            if (bmp == null) {
                bmpFactoryOptions.inJustDecodeBounds = true;
                bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
                bmpFactoryOptions.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
            }

            // If both decodes returned null, bmp.getWidth throws and the catch below leaves canvas
            // and alteredBitmap null, which the clear and save buttons check for.
            alteredBitmap = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(), bmp.getConfig());
            canvas = new Canvas(alteredBitmap);
            paint = new Paint();

            // A stored 0 is treated as no choice yet and falls back to red, so a saved color whose
            // int value is 0 also shows as red.
            int paintColor = sph.getInt("PhotoEditorPaintColor");
            if (paintColor == 0) {
                paintColor = Color.RED;
            }
            paint.setColor(paintColor);
            colorButton.setTextColor(paint.getColor());
            paint.setStrokeWidth(currentStrokeWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            matrix = new Matrix();
            canvas.drawBitmap(bmp, matrix, paint);
            imageView.setImageBitmap(alteredBitmap);
            imageView.setOnTouchListener(this);

            Display display = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            try {
                display.getSize(screenSize);
                screenWidth = screenSize.x;
                screenHeight = screenSize.y;
            } catch (NoSuchMethodError e) {
                // Older devices without Display.getSize
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
            
            if (bmp.getWidth() > screenWidth) {
                // Example: a 2000 px wide bitmap on a 1000 px wide screen gives horizontalFix 2.0;
                // fix then takes the larger axis value.
                horizontalFix = bmp.getWidth() / (double) screenWidth;
            }

            if (bmp.getHeight() > screenHeight) {
                verticalFix = bmp.getHeight() / (double) screenHeight;
            }

            fix = horizontalFix>verticalFix?horizontalFix:verticalFix;

            Log.i("Screen size", screenWidth+" x "+screenHeight);
            Log.i("Fix", horizontalFix+" - "+verticalFix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Worked case: bitmap 2000x1000 in a 1000x1500 view gives ratios 2.0 and about 0.67, so
        // the first branch computes a shown height of 1000*1000/2000 = 500, verticalOffset
        // (1500-500)/2 = 500, and fix becomes 2.0. The math treats the image as scaled to fit and
        // centred, and needs the view laid out, since a zero width or height makes the ratios
        // infinite.
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int imageViewWidth = imageView.getWidth();
        int imageViewHeight = imageView.getHeight();
        float ratioOldWidth = (float) bmpWidth / (float) imageViewWidth;
        float ratioOldHeight = (float) bmpHeight / (float) imageViewHeight;

        if (ratioOldWidth > 1 && ratioOldWidth > ratioOldHeight) {
            // use ratioOldWidth to scale imageView x bmpHeight
            int height = imageViewWidth * (bmpHeight) / (bmpWidth);
            verticalOffset = (imageView.getHeight() - height) / 2;
        } else if (ratioOldHeight > 1 && ratioOldHeight > ratioOldWidth) {
            // use ratioOldHeight to scale imageView x bmpWidth
            int width = imageViewHeight * (bmpWidth) / (bmpHeight);
            horizontalOffset = (imageView.getWidth() - width) / 2;
        } else if (ratioOldWidth <= 1 && ratioOldHeight <= 1) {
            // An image no larger than the view is centred at its own size, and fix ends as 1.
            verticalOffset = (imageView.getHeight() - bmpHeight) / 2;
            horizontalOffset = (imageView.getWidth() - bmpWidth) / 2;
        }
        // Clamped to 1 so touches on small images map one to one.
        fix = Math.max(1f, Math.max(ratioOldWidth, ratioOldHeight));

        Log.i("MainLayout", mainLayout.getWidth() + " x " + mainLayout.getHeight());
        Log.i("ImageView", imageView.getWidth()+" x "+imageView.getHeight());
        Log.i("ButtonsLayout", buttonsLayout.getWidth() + " x " + buttonsLayout.getHeight());
        Log.i("OFFSETS", horizontalOffset + " - "+ verticalOffset);
        Log.i("bmp", bmp.getWidth()+" x "+bmp.getHeight());
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // getAction is not masked, so multi-touch pointer actions fall to the default case and are
        // ignored.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Turns view coordinates into bitmap coordinates by subtracting the offset and
                // then scaling with fix.
                downx = (int) ((e.getX() - horizontalOffset) * fix);
                downy = (int) ((e.getY() - verticalOffset) * fix);
                break;
            case MotionEvent.ACTION_MOVE:
                // Continuing the example above, a touch at (300, 600) maps to ((300-0)*2,
                // (600-500)*2) = (600, 200) in the bitmap.
                upx = (int) ((e.getX() - horizontalOffset) * fix);
                upy = (int) ((e.getY() - verticalOffset) * fix);
                // Drawing from the previous point and then moving that point forward joins
                // successive move events into one continuous stroke.
                canvas.drawLine(downx, downy, upx, upy, paint);
                imageView.invalidate();
                downx = upx;
                downy = upy;
                break;
            case MotionEvent.ACTION_UP:
                upx = (int) ((e.getX() - horizontalOffset) * fix);
                upy = (int) ((e.getY() - verticalOffset) * fix);
                canvas.drawLine(downx, downy, upx, upy, paint);
                imageView.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so the view keeps receiving move and up events.
        return true;
    }

    @Override
    public void OnColorChoosed(int color) {
        // Persisted so loadImage starts with this color next time; the stroke width is not stored.
        sph.putInt("PhotoEditorPaintColor", color);
        sph.commit();

        colorButton.setTextColor(color);
        paint.setColor(color);
    }

    @Override
    public void OnStrokeChoosed(int width) {
        // Kept in the field so the stroke dialog opens at the current width.
        currentStrokeWidth = width;
        paint.setStrokeWidth(width);
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; normal, flipped or missing tags
     * give 0, and any exception such as an unreadable file is logged and also gives 0.
     */
    public static int getOrientation(String imagePath) {
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.v("", "Exif orientation: " + orientation);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * newWidth and newHeight select the region of src taken from its top-left corner, not the
     * output size; they must fit inside src or createBitmap throws, and a 90 or 270 rotation swaps
     * the output's width and height.
     */
    private Bitmap rotateImage(Bitmap src, int degree, int newWidth, int newHeight) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, newWidth,newHeight, matrix, true);
        return scaled;
    }

}
