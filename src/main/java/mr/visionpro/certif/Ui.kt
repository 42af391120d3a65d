/*
 * Small factories that build views in code. Each takes a Context, turns dp into pixels through the
 * display density and resolves colour resource ids. Only add attaches a view to a parent; the
 * other factories return detached views.
 */
package mr.visionpro.certif

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Views built in code: the screens have no layout files. Colours are resource ids. */
object Ui {

    /**
     * The result is truncated toward zero: 10 dp at density 2.75 is 27.5, which becomes 27 pixels.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    fun color(ctx: Context, res: Int) = ctx.getColor(res)

    /**
     * A shape filled with the resolved colour whose corner radius is in pixels, so 10 dp at
     * density 2 gives 20f.
     */
    fun rounded(ctx: Context, colorRes: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color(ctx, colorRes))
        cornerRadius = dp(ctx, radiusDp).toFloat()
    }

    /**
     * The orientation stays horizontal, and children are centred vertically.
     */
    fun row(ctx: Context) = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }

    fun column(ctx: Context, padDp: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(ctx, padDp)
        setPadding(pad, pad, pad, pad)
    }

    /**
     * sizeSp is applied in sp, the unit that TextView.textSize uses.
     */
    fun text(ctx: Context, s: String, sizeSp: Float, bold: Boolean, colorRes: Int = R.color.ink) =
        TextView(ctx).apply {
            text = s
            textSize = sizeSp
            setTextColor(color(ctx, colorRes))
            // Text that is not bold keeps the TextView's default typeface.
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun button(ctx: Context, label: String, bgRes: Int = R.color.ink, fgRes: Int = android.R.color.white,
               onClick: () -> Unit) = Button(ctx).apply {
        text = label
        setTextColor(color(ctx, fgRes))
        // The rounded drawable replaces the theme's button background, with a fixed 10 dp corner.
        background = rounded(ctx, bgRes, 10)
        setOnClickListener { onClick() }
    }

    /** [ltr]: addresses, e-mails and codes read left to right. */
    fun input(ctx: Context, hint: String, ltr: Boolean, password: Boolean = false) = EditText(ctx).apply {
        this.hint = hint
        isSingleLine = true
        // When ltr is false, the direction is left as the view's default.
        if (ltr) textDirection = View.TEXT_DIRECTION_LTR
        // The class and the variation are set together, so typed characters are masked.
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /**
     * Each child fills the parent's width and wraps its own height; only the top margin is set,
     * converted from dp.
     */
    fun add(parent: LinearLayout, view: View, topMarginDp: Int) = parent.addView(view,
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(parent.context, topMarginDp) })
}
