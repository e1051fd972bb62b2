/*
 * Draws a button face showing a bold title with the new-message count appended in green, then a
 * description wrapped into lines by measured word width. The setters only store the title,
 * description and count, which onDraw reads each time it runs, so new values appear on the next
 * draw. Sizes and paddings are given in dips and turned into pixels with the display density.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.ArrayList;

/**
 * A home screen button that draws a title and a description, the description wrapped into lines.
 * 
 */
public class HomeScreenButton extends Button {

  private int newMessages;

  private String title;
  private String description;

  /**
   * These initializers run after the superclass constructor, so getContext() already returns the
   * context passed in; at density 2, 80 dp becomes 160 px.
   */
  private final float PADDING_LEFT = getPixels(80);

  private final float TITLE_PADDING_TOP = getPixels(42);
  private final float DESC_PADDING_TOP = getPixels(68);

  private final float DESC_PADDING_RIGHT = getPixels(16);
  private final float DESC_LINE_SPACING = getPixels(20);

  private final int TITLE_COLOR_NORMAL = 0xFF008AA6;
  private final int TITLE_COLOR_FOCUSED = 0xFFFFFFFF;

  private float TITLE_TEXT_SIZE = getPixels(24);

  private final int DESC_COLOR_NORMAL = 0xFF333333;
  private final int DESC_COLOR_FOCUSED = 0xFFFFFFFF;

  private final float DESC_TEXT_SIZE = getPixels(16);

  /**
   * @see android.view.View#View(Context)
   * @param context
   */
  public HomeScreenButton(Context context) {
    super(context);
  }

  /**
   * @see android.view.View#View(Context, AttributeSet)
   * @param context
   * @param attrs
   */
  public HomeScreenButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * @see android.view.View#View(Context, AttributeSet, int)
   * @param context
   * @param attrs
   * @param defStyle
   */
  public HomeScreenButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Converts dips to pixels, using the context density.
   * 
   * @param dips
   *          - dips to be converted
   * @return (float)pixels
   */
  private float getPixels(int dips) {
    return dips * getContext().getResources().getDisplayMetrics().density;
  }

  private float getDensity() {
    return getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * Override the code that draws the button.
   * 
   * @see android.view.View#onDraw(android.graphics.Canvas)
   * @param canvas
   */
  @Override
  protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);

    // On screens with density of 1 or less in landscape, the title shrinks to 20 dp; the field
    // keeps that value for this instance on later draws.
    if ((getDensity() <= 1) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
      TITLE_TEXT_SIZE = getPixels(20);
    }

    // Calculate the offset (padding) when rotated
    float paddingLeft = PADDING_LEFT;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Landscape moves the text 15 dp further left, so 80 dp becomes 65 dp, or 130 px at density
      // 2.
      paddingLeft -= getPixels(15);
    }

    // Prepare a Paint for drawing the title
    Paint textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setAntiAlias(true);
    // Focused or pressed buttons draw white text; otherwise the title uses the normal colour.
    if (isFocused() || isPressed()) {
      textPaint.setColor(TITLE_COLOR_FOCUSED);
    } else {
      textPaint.setColor(TITLE_COLOR_NORMAL);
    }
    textPaint.setTypeface(Typeface.create("Droid Sans", Typeface.BOLD));  
    textPaint.setTextSize(TITLE_TEXT_SIZE);

    // Draw the title
    Spanned text = Html.fromHtml(title + " (<b><font color=\"#00EE00\">" + newMessages + "</font></b>)");
    // The layout wraps at the full view width, not at the width left after the left padding.
    StaticLayout sl = new StaticLayout(text, new TextPaint(textPaint), getWidth(), Layout.Alignment.ALIGN_NORMAL, 0.0f, 0.0f, false);
    canvas.save();
    // The layout is drawn from its top edge, so the title's top sits at 42 − 21 = 21 dp.
    canvas.translate(paddingLeft, TITLE_PADDING_TOP - getPixels(21));
    sl.draw(canvas);
    canvas.restore();
    

    // Prepare the Paint for drawing the description
    if (isFocused() || isPressed()) {
      textPaint.setColor(DESC_COLOR_FOCUSED);
    } else {
      textPaint.setColor(DESC_COLOR_NORMAL);
    }
    // Derives a normal-weight typeface from the bold title typeface for the description.
    textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.NORMAL));
    textPaint.setTextSize(DESC_TEXT_SIZE);
    Rect bounds = new Rect();

    // Process the text, breaking it into lines, when necessary
    float maxTextWidth = getWidth() - paddingLeft - DESC_PADDING_RIGHT;
    String[] words = description.split(" ");
    ArrayList<String> lines = new ArrayList<String>();
    StringBuilder line = new StringBuilder();

    // Greedy wrap: each word is measured together with the current line. With a 100 px limit and
    // the words "aa bb cc", if "aa bb" fits but "aa bb cc" does not, "aa bb" is stored as a line
    // and "cc" starts the next one.
    for (int i = 0; i < words.length; ++i) {

      String text2 = "";
      if (line.length() == 0) {
        text2 = words[i];
      } else {
        text2 = line + " " + words[i];
      }

      textPaint.getTextBounds(text2, 0, text2.length(), bounds);

      // The candidate is too wide and the line already has words, so the line is stored and the
      // word starts a new line.
      if ((line.length() != 0) && (bounds.width() > maxTextWidth)) {
        lines.add(line.toString());
        line.replace(0, line.length(), words[i]);
      } else if (bounds.width() > maxTextWidth) {
        // A single word wider than the limit is stored alone and never split.
        lines.add(text2);
        line.delete(0, line.length());
      } else {
        if (line.length() > 0) {
          line.append(" ");
        }
        line.append(words[i]);
      }

    }

    // The last line is always added, even when it is empty.
    lines.add(line.toString());

    // Draw the lines, one by one
    int lineIndex = 0;
    for (String lineString : lines) {
      // Baselines step by 20 dp from 68 dp: 68, 88, 108 and so on.
      canvas.drawText(lineString, paddingLeft, DESC_PADDING_TOP + DESC_LINE_SPACING * lineIndex, textPaint);
      ++lineIndex;
    }

  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getNewMessagesCount() {
    return newMessages;
  }

  public void setNewMessagesCount(int newMessages) {
    this.newMessages = newMessages;
  }

}
