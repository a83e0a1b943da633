/*
 * Builds the whole screen in code: a board view above a row of two buttons, preceded by an intro
 * screen until the player has seen it once. Board touches and the new-ride button are forwarded to
 * GameStore, which holds the game state. While the activity is started, one coroutine scope pushes
 * the store's game and career values into the board and its HUD and shows each new clear. The
 * scope and any open abandon dialog are created after onStart and discarded in onStop, so updates
 * only reach the board while it is visible.
 */
package app.dalrovan.bikes

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import app.dalrovan.bikes.game.GameStore
import app.dalrovan.bikes.ui.BoardPainter
import app.dalrovan.bikes.ui.BoardView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop

class MainActivity : Activity() {

    private lateinit var root: LinearLayout
    lateinit var board: BoardView
    /**
     * Created fresh in each onStart because a cancelled scope cannot launch again, and nulled in
     * onStop.
     */
    private var scope: CoroutineScope? = null
    /**
     * Held so it can be dismissed on stop, or replaced when the button is pressed again.
     */
    private var abandonDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Called before introSeen and the store's flows are read below.
        GameStore.ensureLoaded(this)

        board = BoardView(this).apply {
            onPlace = { i -> GameStore.place(this@MainActivity, i) }
            onNewRide = { GameStore.newRide(this@MainActivity) }
        }

        // Swaps in the intro, but root stays built, so going back restores the same board.
        val infoBtn = button("?") { setContentView(introView(back = true)) }
        val newBtn = button("New ride") { confirmAbandon() }
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(6), 0, dp(6), dp(6))
            addView(infoBtn, LinearLayout.LayoutParams(dp(40), dp(46)).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })
            // Zero width with weight 1 lets this button fill whatever the 40dp info button leaves.
            addView(newBtn, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })
        }

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF2D3E75.toInt())
            // Zero height with weight 1 gives the board all vertical space left above the button
            // row.
            addView(board, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(btnRow, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        // The first launch shows the intro; once markIntroSeen has run, later launches open
        // straight on the board.
        setContentView(if (GameStore.introSeen(this)) root else introView(back = false))
    }

    private fun introView(back: Boolean): View {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(8))
            addView(introText("333 Bikes", 21f, Color.WHITE, bottom = dp(1)))
            addView(introText("A velodrome lap of match-3 dominoes", 13f, 0xFF9FACD6.toInt(), bottom = dp(16)))
            addView(introHeading("PLAY"))
            addView(introBullets(
                "Drag the pair onto the board",
                "Row or column of 3 explodes",
                "Only yellow jerseys score",
                "Clear 4+ at once for a bonus",
                "No room left = broom wagon",
            ))
            addView(introHeading("THE RIDE"))
            addView(introBullets(
                "Count 333 bikes down to zero",
                "Zero finishes the tour",
                "Your best ride is kept",
            ))
        }
        // ScrollView wrapping only the text; the button sits below it so it can never be
        // scrolled off-screen.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF2D3E75.toInt())
            addView(ScrollView(this@MainActivity).apply { addView(content) },
                LinearLayout.LayoutParams(MATCH, 0, 1f))
            // Both variants mark the intro seen and return to root; only the label differs.
            addView(button(if (back) "Back to the game" else "Roll out") {
                GameStore.markIntroSeen(this@MainActivity)
                setContentView(root)
            }, LinearLayout.LayoutParams(MATCH, dp(46)).apply {
                setMargins(dp(20), dp(4), dp(20), dp(12))
            })
        }
    }

    private fun introHeading(text: String) = introText(text, 12f, BoardPainter.INTRO_ACCENT, bottom = dp(6))

    /**
     * Each line gets a dot and two spaces and all are joined into one TextView, so lines A and B
     * become "·  A" and "·  B" on separate lines.
     */
    private fun introBullets(vararg lines: String) = introText(
        lines.joinToString("\n") { "\u00b7  $it" }, 13.5f, 0xFFE8EEFF.toInt(), bottom = dp(18),
    )

    private fun introText(text: String, sp: Float, color: Int, bottom: Int) = TextView(this).apply {
        setText(text)
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setLineSpacing(dp(3).toFloat(), 1.12f)
        setPadding(0, 0, 0, bottom)
    }

    override fun onStart() {
        super.onStart()
        // SupervisorJob keeps one failing collector from cancelling the other.
        val s = CoroutineScope(Dispatchers.Main + SupervisorJob())
        scope = s
        s.launch {
            // combine pairs the latest game and career values and emits when either changes, so
            // HUD and board are set together; collectLatest abandons a pending update once a newer
            // one arrives.
            combine(GameStore.game, GameStore.career) { g, c -> g to c }.collectLatest { (g, c) ->
                board.hud = BoardPainter.Hud(c.ride, c.best, c.wins)
                board.game = g
            }
        }
        // The clear already held by the store is skipped so it isn't shown again on every start.
        s.launch { GameStore.clear.drop(1).collectLatest { it?.let(board::showClear) } }
    }

    override fun onStop() {
        abandonDialog?.dismiss()
        abandonDialog = null
        scope?.cancel()
        scope = null
        super.onStop()
    }

    private fun confirmAbandon() {
        // With no game loaded yet, the button does nothing.
        val g = GameStore.game.value ?: return
        // A ride that is already over or won has nothing to lose, so it restarts without asking.
        if (g.over || g.won) {
            GameStore.newRide(this)
            return
        }
        // Any earlier dialog is closed first so only one is ever on screen.
        abandonDialog?.dismiss()
        abandonDialog = AlertDialog.Builder(this)
            .setTitle("Abandon this ride?")
            .setMessage("${g.remaining} bikes still to go. The broom wagon takes you and a fresh ride starts.")
            .setPositiveButton("Keep riding", null)
            .setNegativeButton("Abandon") { _, _ -> GameStore.newRide(this) }
            .show()
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        maxLines = 1
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // Padding and both minimum widths are zeroed so the default button minimums don't widen
        // the 40dp info button.
        setPadding(0, 0, 0, 0)
        minWidth = 0
        minimumWidth = 0
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(0xFF1B2A5C.toInt())
            setStroke(dp(1), 0xFF44599E.toInt())
        }
        setOnClickListener { onClick() }
    }

    /**
     * Truncates toward zero: at density 2.625, dp(6) gives 15.75, stored as 15 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
