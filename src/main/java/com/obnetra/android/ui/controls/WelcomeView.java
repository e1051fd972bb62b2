package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obnetra.android.utilities.StringUtils;

import java.util.ArrayList;

/**
 * Draws a bitmap at the top-left, then a title and a word-wrapped description over it. The
 * padding, colours and sizes match HomeScreenButton.
 */
public class WelcomeView extends View {

  // Home title and description padding (all in dp).
  private final float PADDING_LEFT = getPixels(80);
  private final float DESC_PADDING_TOP = getPixels(68);
  private final float DESC_PADDING_RIGHT = getPixels(16);
  private final float DESC_LINE_SPACING = getPixels(20);

  // Home title and description sizes and colors.
  private final int TITLE_COLOR_NORMAL = 0xFF008AA6;
  private float TITLE_TEXT_SIZE = getPixels(24);
  private final int DESC_COLOR_NORMAL = 0xFF333333;
  private final float DESC_TEXT_SIZE = getPixels(16);

  private Bitmap image; 
  private String title;
  private String description;

  /**
   * @see View#View(Context)
   * @param context
   */
  public WelcomeView(Context context) {
    super(context);
  }

  /**
   * @see View#View(Context, AttributeSet)
   * @param context
   * @param attrs
   */
  public WelcomeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * @see View#View(Context, AttributeSet, int)
   * @param context
   * @param attrs
   * @param defStyle
   */
  public WelcomeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  public Bitmap getImage() {
    return image;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // If there is no image or any text, don't draw anything
    if ((getImage() == null) || StringUtils.isBlank(getTitle())) {
      return;
    }
    
    // A density of at most 1 in landscape lowers the title to 20 dp. The value is not restored on
    // later draws.
    if ( (getDensity()<=1) && ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ) {
      TITLE_TEXT_SIZE = getPixels(20);
    }

    // Get the height of the view in pixels
    int height = getHeight();

    // Draw the home screen picture.
    canvas.drawBitmap(getImage(), 0, 0, null);

    // Calculate the offset (padding) when rotated
    float paddingLeft = PADDING_LEFT;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Shifts text 15 dp left in landscape. Example at density 2: 160 - 30 = 130 px.
      paddingLeft -= getPixels(15);
    }

    // Prepare a Paint for drawing the title
    Paint textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(TITLE_COLOR_NORMAL);
    textPaint.setTypeface(Typeface.create("Droid Sans", Typeface.BOLD));
    textPaint.setTextSize(TITLE_TEXT_SIZE);

    // Draw the title
    canvas.drawText(title, paddingLeft, DESC_PADDING_TOP - DESC_LINE_SPACING, textPaint);

    // Prepare the Paint for drawing the description
    textPaint.setColor(DESC_COLOR_NORMAL);
    // Keeps the bold face's family in normal style for the description.
    textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.NORMAL));
    textPaint.setTextSize(DESC_TEXT_SIZE);
    Rect bounds = new Rect();

    // Process the text, breaking it into lines, when necessary
    float maxTextWidth = getWidth() - paddingLeft - DESC_PADDING_RIGHT;
    // Splitting on single spaces; consecutive spaces produce empty words.
    String[] words = (description == null) ? new String[0] : description.split(" ");
    ArrayList<String> lines = new ArrayList<String>();
    StringBuilder line = new StringBuilder();

    for (int i = 0; i < words.length; ++i) {

      String text2 = "";
      if (line.length() == 0) {
        text2 = words[i];
      } else {
        text2 = line + " " + words[i];
      }

      textPaint.getTextBounds(text2, 0, text2.length(), bounds);

      // If a word overflows a non-empty line, that line is flushed and the word opens the next
      // one.
      if ((line.length() != 0) && (bounds.width() > maxTextWidth)) {
        lines.add(line.toString());
        line.replace(0, line.length(), words[i]);
      } else if (bounds.width() > maxTextWidth) {
        lines.add(text2);
        line.delete(0, line.length());
      } else {
        if (line.length() > 0) {
          line.append(" ");
        }
        line.append(words[i]);
      }

    }

    // The pending line is always added, even when empty.
    lines.add(line.toString());

    // Draw the lines, one by one
    int lineIndex = 0;
    for (String lineString : lines) {
      // Line n has its baseline at 68 + 20·n dp.
      canvas.drawText(lineString, paddingLeft, DESC_PADDING_TOP + DESC_LINE_SPACING * lineIndex, textPaint);
      ++lineIndex;
    }

  }

  /**
   * Converts dips to pixels, using the context density.
   * 
   * @param dips
   *          - dips to be converted
   * @return (float)pixels
   */
  private float getPixels(int dips) {
    // Example: 16 dp at density 0.75 gives 12 px.
    return dips * getContext().getResources().getDisplayMetrics().density;
  }

  private float getDensity() {
    return getContext().getResources().getDisplayMetrics().density;
  }

}
