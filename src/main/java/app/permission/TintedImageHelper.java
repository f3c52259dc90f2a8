/*
 * Serves two unrelated roles, chosen by constructor. Built from an ImageView, it reads src, tint
 * and tint mode from styled attributes and applies the tint to the drawable. Built from a
 * PermissionFragment, it is a PermissionResultCallback. A grant starts one background-location
 * follow-up, and the final answer is reported to the fragment's onRequestPermissionsResult for
 * every permission in the outer list. The fields view, fragment and requestList change meaning
 * with the role, and each method casts them to the type its role expects.
 */
package app.permission;

import view.ViewAttributes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import attr.StyledAttributes;
import app.render.EncodedFrame;
import app.core.ContextHolder;
import image.ImageTintCompat;
import res.Styleables;
import resources.DrawableLoader;
import widget.DrawableHelper;
import widget.TintApplier;
import widget.TintValues;

public final class TintedImageHelper implements PermissionResultCallback {
    /**
     * Holds either the ImageView or the Activity; the image methods cast it to ImageView and
     * onGranted casts it to Activity, so calling a method of the other role throws
     * ClassCastException.
     */
    public final KeyEvent.Callback view;
    /**
     * In request mode this is the PermissionFragment; in image mode applyTint lazily stores a
     * TintValues here and reuses it on API 21.
     */
    public Object fragment;
    /**
     * In request mode this is the outer ArrayList<String> of permissions. In image mode applyTint
     * reads it as TintValues, and nothing in this class sets it there.
     */
    public Object requestList;
    /**
     * Passed back unchanged with the answer in answerOuterRequest.
     */
    public int requestCode = 0;
    /** Set once the follow-up is asked; this helper is its callback too. */
    public boolean followUpAsked;

    public TintedImageHelper(final PermissionFragment fragment, final Activity view,
                             final ArrayList<String> requestList, final int requestCode) {
        this.fragment = fragment;
        this.view = view;
        this.requestList = requestList;
        this.requestCode = requestCode;
    }

    public TintedImageHelper(ImageView view) {
        // Leaves fragment and requestList null; applyTint fills fragment on first use.
        this.view = view;
    }

    public void loadFromAttributes(final AttributeSet attrs, final int defStyleAttr) {
        final ImageView me = (ImageView) view;
        // Reads the source drawable, tint and tint mode from the styled attributes and applies them
        // to the image view.

        final StyledAttributes a = StyledAttributes.obtain(me.getContext(), attrs, Styleables.imageView, defStyleAttr, 0);
        ViewAttributes.saveAttributeData(me, me.getContext(), Styleables.imageView, attrs, a.typedArray, defStyleAttr);
        try {
            // A drawable already on the view wins; the resource at index 1 is loaded only when
            // none is set, and -1 marks the attribute as absent.
            Drawable drawable = me.getDrawable();
            final TypedArray typedArray = a.typedArray;
            if (drawable == null) {
                final int imageResource = typedArray.getResourceId(1, -1);
                if (imageResource != -1) {
                    drawable = DrawableLoader.getDrawable(me.getContext(), imageResource);
                    if (drawable != null) {
                        me.setImageDrawable(drawable);
                    }
                }
            }
            if (drawable != null) {
                DrawableHelper.fixDrawable(drawable);
            }
            // Index 2 is read as a color state list and index 3 as an int tint mode; each is
            // applied only when the attribute is present.
            if (typedArray.hasValue(2)) {
                final ColorStateList imageTintList = a.getColorStateList(2);
                final int sdkInt = Build.VERSION.SDK_INT;
                ImageTintCompat.setImageTintList(me, imageTintList);
                // On API 21 exactly, the drawable is given the view's current state and set again
                // whenever a tint list is present, so the view re-applies the new tint to it.
                if (sdkInt == 21) {
                    final Drawable imageDrawable = me.getDrawable();
                    if ((imageDrawable != null) && (ImageTintCompat.getImageTintList(me) != null)) {
                        if (imageDrawable.isStateful()) {
                            imageDrawable.setState(me.getDrawableState());
                        }
                        me.setImageDrawable(imageDrawable);
                    }
                }
            }
            if (typedArray.hasValue(3)) {
                final PorterDuff.Mode imageTintMode = DrawableHelper.parseTintMode(typedArray.getInt(3, -1), null);
                final int sdkInt2 = Build.VERSION.SDK_INT;
                ImageTintCompat.setImageTintMode(me, imageTintMode);
                if (sdkInt2 == 21) {
                    final Drawable imageDrawable = me.getDrawable();
                    if ((imageDrawable != null) && (ImageTintCompat.getImageTintList(me) != null)) {
                        if (imageDrawable.isStateful()) {
                            imageDrawable.setState(me.getDrawableState());
                        }
                        me.setImageDrawable(imageDrawable);
                    }
                }
            }
        }
        finally {
            // Recycled in finally, so the typed array is returned even when a lookup throws.
            a.recycle();
        }
    }

    // Applies the view's tint to its drawable. On API 21 the tint set on the view is applied
    // directly; otherwise the tint stored in `requestList` is used, if any.
    public void applyTint() {
        final ImageView me = (ImageView) view;
        final Drawable drawable = me.getDrawable();
        if (drawable != null) {
            DrawableHelper.fixDrawable(drawable);
        }
        if (drawable != null) {
            if (Build.VERSION.SDK_INT == 21) {
                if (fragment == null) {
                    fragment = new TintValues();
                }
                final TintValues tl = (TintValues) fragment;
                // All four fields are reset on every call, so a tint from an earlier call cannot
                // survive after the view's tint is removed.
                tl.tintList = null;
                tl.hasTintList = false;
                tl.tintMode = null;
                tl.hasTintMode = false;
                final ColorStateList tintList = ImageTintCompat.getImageTintList(me);
                if (tintList != null) {
                    tl.hasTintList = true;
                    tl.tintList = tintList;
                }
                final PorterDuff.Mode tintMode = ImageTintCompat.getImageTintMode(me);
                if (tintMode != null) {
                    tl.hasTintMode = true;
                    tl.tintMode = tintMode;
                }
                // When the view has neither a tint list nor a mode on API 21, control falls
                // through to the stored requestList tint.
                if (tl.hasTintList || tl.hasTintMode) {
                    TintApplier.tintDrawable(drawable, tl, me.getDrawableState());
                    return;
                }
            }
            final TintValues hackResult = (TintValues) requestList;
            if (hackResult != null) {
                TintApplier.tintDrawable(drawable, hackResult, me.getDrawableState());
            }
        }
    }

    @Override
    public void onGranted(final boolean hasPermission) {
        // On a grant, a follow-up background-location request is made only while the fragment is
        // still attached. The follow-up's own grant answers the outer request instead.
        if (hasPermission && followUpAsked) {
            answerOuterRequest(PackageManager.PERMISSION_GRANTED);
        } else if (hasPermission && ((PermissionFragment) fragment).isAdded()) {
            // Set before beginRequest, so the nested grant, arriving at this same object, takes
            // the first branch instead of asking again.
            followUpAsked = true;
            final ArrayList<String> tmpList = PermissionHelper.asArrayList(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            final EncodedFrame callback = new EncodedFrame();
            final ContextHolder permissionResultCallback = new ContextHolder(9, this);
            PermissionFragment.beginRequest((Activity) view, tmpList, callback, permissionResultCallback);
        }
    }

    @Override
    public void onDenied() {
        answerOuterRequest(PackageManager.PERMISSION_DENIED);
    }

    private void answerOuterRequest(final int result) {
        final PermissionFragment dialogFragment = (PermissionFragment) fragment;
        // A detached fragment gets no answer; the result is dropped.
        if (!dialogFragment.isAdded()) {
            return;
        }
        final ArrayList<String> requests = (ArrayList<String>) requestList;
        final int resultCount = requests.size();
        final int[] results = new int[resultCount];
        // Every requested permission is reported with the one result under requestCode. For
        // example, two denied requests give {DENIED, DENIED}.
        Arrays.fill(results, result);
        final String[] allowedPermissions = requests.toArray(new String[0]);
        // The fragment's own result handler is called directly with the built arrays, the same way
        // a system answer would arrive.
        dialogFragment.onRequestPermissionsResult(requestCode, allowedPermissions, results);
    }
}
