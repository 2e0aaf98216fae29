/*
 * Shows a white screen at once, with a full-size skeleton view that draws grey blocks in a
 * paywall-like layout (hero image, title, subtitle, three feature rows, two pricing cards and a
 * bottom button) and a half-transparent spinner near the bottom. The skeleton's shimmer is driven
 * by an infinite ValueAnimator that starts when the skeleton is constructed; each frame moves a
 * light band across all blocks and forces a redraw. The outer view stops that animator when it is
 * detached from the window.
 */
package io.selrator.webview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A placeholder view that shows immediately while the WebView loads
 */
class ImmediatePlaceholderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Both children are created in init and never replaced, so these stay set for the view's
     * lifetime.
     */
    private val progressBar: ProgressBar
    private val skeletonView: SkeletonView

    init {
        setBackgroundColor(Color.WHITE)
        
        // Add a skeleton loading view
        skeletonView = SkeletonView(context)
        // Added first so it is drawn underneath; FrameLayout draws children in the order they were
        // added, which leaves the spinner on top.
        addView(skeletonView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        
        // Add a subtle progress indicator at the bottom
        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
            isIndeterminate = true
            alpha = 0.5f
        }
        
        val progressParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // This margin is a raw pixel count, unlike the skeleton's sizes, which are all
            // multiplied by density.
            bottomMargin = 100
        }
        addView(progressBar, progressParams)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the infinite shimmer animator so it stops calling invalidate on a view that is
        // no longer shown.
        skeletonView.stopAnimation()
    }

    /**
     * Custom view that draws a skeleton loading placeholder
     */
    private inner class SkeletonView(context: Context) : View(context) {
        private val skeletonPaint = Paint().apply {
            color = Color.parseColor("#E5E7EB") // Light gray
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        
        private val shimmerPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        
        /**
         * Start of the shimmer band as a multiple of the view width; it runs from -1 to 2, so the
         * band (0.3 of the width) enters fully off the left edge and leaves fully off the right.
         */
        private var shimmerOffset = 0f
        private var shimmerAnimator: ValueAnimator? = null
        /**
         * Converted from dp to pixels once; with density 2.0, cornerRadius is 24 px and padding is
         * 48 px.
         */
        private val cornerRadius = 12 * resources.displayMetrics.density
        private val padding = 24 * resources.displayMetrics.density

        init {
            startShimmerAnimation()
        }

        private fun startShimmerAnimation() {
            // One sweep takes 1500 ms at constant speed and repeats forever; each update stores
            // the new offset, and invalidate schedules onDraw, which rebuilds the gradient at the
            // new position.
            shimmerAnimator = ValueAnimator.ofFloat(-1f, 2f).apply {
                duration = 1500
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    shimmerOffset = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        /**
         * Calling this again does nothing, because the animator reference is cleared.
         */
        fun stopAnimation() {
            shimmerAnimator?.cancel()
            shimmerAnimator = null
        }

        /**
         * Each shape is painted twice, first with the flat grey paint and then with the shimmer
         * gradient over the same bounds, so the moving band appears on every block.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            
            val width = width.toFloat()
            val height = height.toFloat()
            val density = resources.displayMetrics.density
            
            // Calculate shimmer gradient
            val shimmerWidth = width * 0.3f
            // With width 1080 and offset 0.5, the band spans x 540 to 864. CLAMP extends the end
            // colours past those bounds, and because the end stops equal the base grey, everything
            // outside the band looks like the plain skeleton.
            val shimmerStart = width * shimmerOffset
            shimmerPaint.shader = LinearGradient(
                shimmerStart, 0f,
                shimmerStart + shimmerWidth, 0f,
                intArrayOf(
                    Color.parseColor("#E5E7EB"),
                    Color.parseColor("#F3F4F6"),
                    Color.parseColor("#E5E7EB")
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            
            // Blocks are stacked top to bottom by advancing currentY; with density 2.0 it starts
            // at 48 + 120 = 168 px, the hero ends at 568 and the title starts at 632.
            var currentY = padding + 60 * density
            
            // Draw hero image placeholder
            val heroHeight = 200 * density
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding,
                currentY + heroHeight,
                cornerRadius,
                cornerRadius,
                skeletonPaint
            )
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding,
                currentY + heroHeight,
                cornerRadius,
                cornerRadius,
                shimmerPaint
            )
            currentY += heroHeight + 32 * density
            
            // Draw title placeholder
            val titleHeight = 32 * density
            // The title and subtitle stop 60 dp and 120 dp short of the right padding, so they
            // read as shorter text lines.
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding - 60 * density,
                currentY + titleHeight,
                8 * density,
                8 * density,
                skeletonPaint
            )
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding - 60 * density,
                currentY + titleHeight,
                8 * density,
                8 * density,
                shimmerPaint
            )
            currentY += titleHeight + 16 * density
            
            // Draw subtitle placeholder
            val subtitleHeight = 20 * density
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding - 120 * density,
                currentY + subtitleHeight,
                6 * density,
                6 * density,
                skeletonPaint
            )
            canvas.drawRoundRect(
                padding,
                currentY,
                width - padding - 120 * density,
                currentY + subtitleHeight,
                6 * density,
                6 * density,
                shimmerPaint
            )
            currentY += subtitleHeight + 32 * density
            
            // Draw feature list placeholders
            repeat(3) {
                val featureHeight = 24 * density
                
                // Icon circle
                val iconSize = 24 * density
                // Each feature row is a 24 dp circle at the left padding and a text bar starting
                // 16 dp after it; rows advance 40 dp each, so the three rows take 120 dp.
                canvas.drawCircle(
                    padding + iconSize / 2,
                    currentY + featureHeight / 2,
                    iconSize / 2,
                    skeletonPaint
                )
                canvas.drawCircle(
                    padding + iconSize / 2,
                    currentY + featureHeight / 2,
                    iconSize / 2,
                    shimmerPaint
                )
                
                // Text line
                canvas.drawRoundRect(
                    padding + iconSize + 16 * density,
                    currentY,
                    width - padding - 80 * density,
                    currentY + featureHeight,
                    6 * density,
                    6 * density,
                    skeletonPaint
                )
                canvas.drawRoundRect(
                    padding + iconSize + 16 * density,
                    currentY,
                    width - padding - 80 * density,
                    currentY + featureHeight,
                    6 * density,
                    6 * density,
                    shimmerPaint
                )
                
                currentY += featureHeight + 16 * density
            }
            
            // Extra gap before the pricing cards, added to the 16 dp already advanced after the
            // last feature row.
            currentY += 32 * density
            
            // Draw pricing card placeholders
            repeat(2) {
                val cardHeight = 80 * density
                canvas.drawRoundRect(
                    padding,
                    currentY,
                    width - padding,
                    currentY + cardHeight,
                    cornerRadius,
                    cornerRadius,
                    skeletonPaint
                )
                canvas.drawRoundRect(
                    padding,
                    currentY,
                    width - padding,
                    currentY + cardHeight,
                    cornerRadius,
                    cornerRadius,
                    shimmerPaint
                )
                // Each full-width card advances 80 dp plus a 12 dp gap; currentY is not read after
                // this loop.
                currentY += cardHeight + 12 * density
            }
            
            // Draw CTA button placeholder at bottom
            val buttonHeight = 56 * density
            // The button is placed from the bottom edge, not from currentY. With height 1920 and
            // density 2.0, buttonY = 1920 - 48 - 112 - 80 = 1680.
            val buttonY = height - padding - buttonHeight - 40 * density
            canvas.drawRoundRect(
                padding,
                buttonY,
                width - padding,
                buttonY + buttonHeight,
                cornerRadius,
                cornerRadius,
                skeletonPaint
            )
            canvas.drawRoundRect(
                padding,
                buttonY,
                width - padding,
                buttonY + buttonHeight,
                cornerRadius,
                cornerRadius,
                shimmerPaint
            )
        }
    }
}
