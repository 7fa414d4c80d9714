/*
 * Abstract data-binding class for the dialog_idea_view layout: it holds final references to the
 * layout's views and the bindable TranslateBean that supplies their text. The static inflate and
 * bind methods inflate or wrap the layout through ViewDataBinding and return a concrete subclass,
 * such as DialogIdeaViewBindingImpl. That subclass builds the view references in its constructor
 * and implements setTranslateBean. Callers reach views through the public fields and push text by
 * setting the bean, and the subclass then copies the bean's strings into five of the TextViews on
 * the next binding pass.
 */
package com.garledor.weldania.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.weldania.plugins.cm.data.TranslateBean;
import com.google.android.material.tabs.TabLayout;
import com.garledor.weldania.R;
import com.garledor.weldania.customview.HScrollView;
import com.garledor.weldania.customview.LayerSelector;
import com.garledor.weldania.customview.ToolSelector;
import com.garledor.weldania.customview.VNestedScrollView;

public abstract class DialogIdeaViewBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout actionBar;

  @NonNull
  public final ConstraintLayout constraintLayoutImgContent;

  @NonNull
  public final ConstraintLayout constraintLayoutValueChange;

  @NonNull
  public final HScrollView horizontalScrollView;

  @NonNull
  public final ImageButton imageButtonBack;

  @NonNull
  public final ImageButton imageButtonColor;

  /**
   * The four layer-point buttons are separate fields; DialogIdeaViewBindingImpl takes them from
   * binding slots 32 to 35 in that order.
   */
  @NonNull
  public final ImageButton imageButtonLayerPoint1;

  @NonNull
  public final ImageButton imageButtonLayerPoint2;

  @NonNull
  public final ImageButton imageButtonLayerPoint3;

  @NonNull
  public final ImageButton imageButtonLayerPoint4;

  @NonNull
  public final ImageButton imageButtonMatch;

  @NonNull
  public final ImageButton imageButtonMeasure;

  @NonNull
  public final ImageButton imageButtonMore;

  @NonNull
  public final ImageButton imageButtonSelectImage;

  @NonNull
  public final ImageView imageViewContent;

  /**
   * The LayerSelector fields are declared alphabetically, so layerSelectorForth comes before
   * layerSelectorOne, and the constructor parameters follow the same order, which a subclass must
   * match when passing views.
   */
  @NonNull
  public final LayerSelector layerSelectorForth;

  @NonNull
  public final LayerSelector layerSelectorOne;

  @NonNull
  public final LayerSelector layerSelectorSecond;

  @NonNull
  public final LayerSelector layerSelectorThird;

  @NonNull
  public final LinearLayout linearLayoutBottom;

  @NonNull
  public final LinearLayout linearLayoutImagTool;

  @NonNull
  public final LinearLayout linearLayoutLayerPosition;

  @NonNull
  public final LinearLayout llCustomMenu;

  @NonNull
  public final VNestedScrollView nestedScrollView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final Switch switchLayerPosition;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * These five TextViews are the ones DialogIdeaViewBindingImpl fills from the bean: from,
   * currentColor, showCursor, title and tool go to textViewColorFrom, textViewCurrentColor,
   * textViewLayerPosition, textViewTitile and textViewTool.
   */
  @NonNull
  public final TextView textViewColorFrom;

  @NonNull
  public final TextView textViewCurrentColor;

  @NonNull
  public final TextView textViewLayerPosition;

  @NonNull
  public final TextView textViewTitile;

  @NonNull
  public final TextView textViewTool;

  @NonNull
  public final TextView textViewToolTitle;

  /**
   * The tool selectors and the menu TextViews below are also in alphabetical order (Clear, Magic,
   * Pen; Cancel, Reset, Save), so constructor arguments must follow that order rather than screen
   * order.
   */
  @NonNull
  public final ToolSelector toolSelectorClear;

  @NonNull
  public final ToolSelector toolSelectorMagic;

  @NonNull
  public final ToolSelector toolSelectorPen;

  @NonNull
  public final TextView tvMenuCancel;

  @NonNull
  public final TextView tvMenuReset;

  @NonNull
  public final TextView tvMenuSave;

  @NonNull
  public final View viewLine;

  /**
   * Written only by the subclass's setTranslateBean and read by getTranslateBean; it stays null
   * until a bean is set.
   */
  @Bindable
  protected TranslateBean mTranslateBean;

  /**
   * Receives every view already cast by the subclass and stores it. _localFieldCount tells
   * ViewDataBinding how many observable local fields exist, which is zero in
   * DialogIdeaViewBindingImpl. Each field is final and assigned once here, so a view reference
   * cannot be swapped after construction.
   */
  protected DialogIdeaViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout actionBar, ConstraintLayout constraintLayoutImgContent,
      ConstraintLayout constraintLayoutValueChange, HScrollView horizontalScrollView,
      ImageButton imageButtonBack, ImageButton imageButtonColor, ImageButton imageButtonLayerPoint1,
      ImageButton imageButtonLayerPoint2, ImageButton imageButtonLayerPoint3,
      ImageButton imageButtonLayerPoint4, ImageButton imageButtonMatch, ImageButton imageButtonMeasure,
      ImageButton imageButtonMore, ImageButton imageButtonSelectImage, ImageView imageViewContent,
      LayerSelector layerSelectorForth, LayerSelector layerSelectorOne,
      LayerSelector layerSelectorSecond, LayerSelector layerSelectorThird,
      LinearLayout linearLayoutBottom, LinearLayout linearLayoutImagTool,
      LinearLayout linearLayoutLayerPosition, LinearLayout llCustomMenu,
      VNestedScrollView nestedScrollView, SeekBar seekBar, Switch switchLayerPosition,
      TabLayout tabLayout, TextView textViewColorFrom, TextView textViewCurrentColor,
      TextView textViewLayerPosition, TextView textViewTitile, TextView textViewTool,
      TextView textViewToolTitle, ToolSelector toolSelectorClear, ToolSelector toolSelectorMagic,
      ToolSelector toolSelectorPen, TextView tvMenuCancel, TextView tvMenuReset,
      TextView tvMenuSave, View viewLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBar = actionBar;
    this.constraintLayoutImgContent = constraintLayoutImgContent;
    this.constraintLayoutValueChange = constraintLayoutValueChange;
    this.horizontalScrollView = horizontalScrollView;
    this.imageButtonBack = imageButtonBack;
    this.imageButtonColor = imageButtonColor;
    this.imageButtonLayerPoint1 = imageButtonLayerPoint1;
    this.imageButtonLayerPoint2 = imageButtonLayerPoint2;
    this.imageButtonLayerPoint3 = imageButtonLayerPoint3;
    this.imageButtonLayerPoint4 = imageButtonLayerPoint4;
    this.imageButtonMatch = imageButtonMatch;
    this.imageButtonMeasure = imageButtonMeasure;
    this.imageButtonMore = imageButtonMore;
    this.imageButtonSelectImage = imageButtonSelectImage;
    this.imageViewContent = imageViewContent;
    this.layerSelectorForth = layerSelectorForth;
    this.layerSelectorOne = layerSelectorOne;
    this.layerSelectorSecond = layerSelectorSecond;
    this.layerSelectorThird = layerSelectorThird;
    this.linearLayoutBottom = linearLayoutBottom;
    this.linearLayoutImagTool = linearLayoutImagTool;
    this.linearLayoutLayerPosition = linearLayoutLayerPosition;
    this.llCustomMenu = llCustomMenu;
    this.nestedScrollView = nestedScrollView;
    this.seekBar = seekBar;
    this.switchLayerPosition = switchLayerPosition;
    this.tabLayout = tabLayout;
    this.textViewColorFrom = textViewColorFrom;
    this.textViewCurrentColor = textViewCurrentColor;
    this.textViewLayerPosition = textViewLayerPosition;
    this.textViewTitile = textViewTitile;
    this.textViewTool = textViewTool;
    this.textViewToolTitle = textViewToolTitle;
    this.toolSelectorClear = toolSelectorClear;
    this.toolSelectorMagic = toolSelectorMagic;
    this.toolSelectorPen = toolSelectorPen;
    this.tvMenuCancel = tvMenuCancel;
    this.tvMenuReset = tvMenuReset;
    this.tvMenuSave = tvMenuSave;
    this.viewLine = viewLine;
  }

  /**
   * The implementation stores the bean, marks it dirty and requests a rebind, so the texts change
   * on the next binding pass rather than during this call.
   */
  public abstract void setTranslateBean(@Nullable TranslateBean translateBean);

  @Nullable
  public TranslateBean getTranslateBean() {
    // Returns the bean last set, or null if none has been set or null was passed.
    return mTranslateBean;
  }

  @NonNull
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent and delegates to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates by the dialog_idea_view layout id; with attachToRoot true the inflated tree is
    // added to root, otherwise root only supplies layout parameters.
    return ViewDataBinding.<DialogIdeaViewBinding>inflateInternal(inflater, R.layout.dialog_idea_view, root, attachToRoot, component);
  }

  @NonNull
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, through the overload below that passes null
    // and false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // With a null root the inflated root view gets no layout parameters from a parent.
    return ViewDataBinding.<DialogIdeaViewBinding>inflateInternal(inflater, R.layout.dialog_idea_view, null, false, component);
  }

  public static DialogIdeaViewBinding bind(@NonNull View view) {
    // Wraps a view that is already inflated instead of inflating a new one, using the default
    // component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogIdeaViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view's layout is dialog_idea_view, which is passed as the layout id for
    // the lookup.
    return (DialogIdeaViewBinding)bind(component, view, R.layout.dialog_idea_view);
  }
}
