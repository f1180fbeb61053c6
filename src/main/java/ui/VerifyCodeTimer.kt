/*
 * Counts down 60 seconds in one-second ticks on a verification-code button. While counting, it
 * shows the remaining seconds in red and blocks clicks, then restores the request label.
 */
package ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.bradavia.bbl.R

class VerifyCodeTimer(val mTextView: TextView, val isChengeBackgrond: Boolean = true) :
    CountDownTimer(1000 * 60, 1000) {

    @SuppressLint("SetTextI18n")
    override fun onTick(millisUntilFinished: Long) {
        mTextView.isClickable = false
        // Whole seconds are floored, e.g. 59,400 ms shows 59.
        mTextView.text = "${millisUntilFinished / 1000}秒"
        if (isChengeBackgrond) {
            mTextView.setBackgroundResource(R.drawable.bg_gray_round_5)
        }
        val string = SpannableString(mTextView.text.toString())
        // Colors the first two characters red, which covers both digits from 10 to 59 and, for
        // single-digit counts, also the 秒 character.
        string.setSpan(ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        mTextView.text = string
    }

    override fun onFinish() {
        mTextView.text = "获取验证码"
        mTextView.isClickable = true
        if (isChengeBackgrond) {
            mTextView.setBackgroundResource(R.drawable.bg_theme_round_5)
        }
    }
}
