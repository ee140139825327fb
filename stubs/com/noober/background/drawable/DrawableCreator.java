package com.noober.background.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Stand-in for BackgroundLibrary's DrawableCreator (not served by a registry): its Builder makes
 * a filled rectangle with rounded corners, the backgrounds the app's dialogs and panels ask for.
 */
public class DrawableCreator {

	public static class Builder {
		private float bottomLeftRadius;
		private float bottomRightRadius;
		private float topLeftRadius;
		private float topRightRadius;
		private int solidColor;

		public Builder setCornersRadius(float radius) {
			return setCornersRadius(radius, radius, radius, radius);
		}

		public Builder setCornersRadius(float bottomLeftRadius, float bottomRightRadius, float topLeftRadius, float topRightRadius) {
			this.bottomLeftRadius = bottomLeftRadius;
			this.bottomRightRadius = bottomRightRadius;
			this.topLeftRadius = topLeftRadius;
			this.topRightRadius = topRightRadius;
			return this;
		}

		public Builder setSolidColor(int color) {
			solidColor = color;
			return this;
		}

		public Drawable build() {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			// GradientDrawable takes x and y radii clockwise from the top left corner
			drawable.setCornerRadii(new float[] {
					topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
					bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius });
			drawable.setColor(solidColor);
			return drawable;
		}
	}
}
