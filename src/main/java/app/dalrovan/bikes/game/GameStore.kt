/*
 * Keeps the current run, the career totals and the latest clear as StateFlows backed by one
 * SharedPreferences file. ensureLoaded must run first: before it, place does nothing and newRide
 * would write the default career over the stored one. Each move is saved straight after placing. A
 * finished or abandoned run is added to the career at most once, guarded by resultBanked, which is
 * rebuilt from the saved game on load.
 */
package app.dalrovan.bikes.game

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the persisted run as a hot StateFlow, hydrates it from disk on first use, and banks a
 * finished run's result into the career exactly once.
 */
object GameStore {
    data class Career(val ride: Int, val best: Int?, val wins: Int)

    /** One turn's clear — which cells cleared, their colour, and the turn's score. */
    class Clear(
        val serial: Int,
        val cells: Map<Int, Int>,
        val yellows: Int,
        val streak: Int,
        val multiplier: Int,
        val scored: Int
    )

    private const val PREFS = "bikes"
    private const val KEY_GAME = "game"
    private const val KEY_RIDE = "ride"
    private const val KEY_BEST = "best"
    private const val KEY_WINS = "wins"
    private const val KEY_INTRO = "introSeen"

    private val _game = MutableStateFlow<BikesGame?>(null)
    val game: StateFlow<BikesGame?> = _game.asStateFlow()

    private val _career = MutableStateFlow(Career(ride = 1, best = null, wins = 0))
    val career: StateFlow<Career> = _career.asStateFlow()

    private val _clear = MutableStateFlow<Clear?>(null)
    val clear: StateFlow<Clear?> = _clear.asStateFlow()
    private var clearSerial = 0

    /**
     * True once the current run's result is in the career; it lives only in memory and is rebuilt
     * by ensureLoaded.
     */
    private var resultBanked = false

    @Synchronized
    fun ensureLoaded(context: Context) {
        // Loading happens once per process; later calls keep the in-memory run and career.
        if (_game.value != null) return
        _career.value = readCareer(context)
        val saved = prefs(context).getString(KEY_GAME, null)?.let(BikesGame::deserialise)
        if (saved != null) {
            _game.value = saved
            // A saved run that has already finished counts as banked, so newRide will not add it
            // to the career a second time.
            resultBanked = saved.over || saved.won
        } else {
            _game.value = BikesGame.deal()
            resultBanked = false
        }
    }

    @Synchronized
    fun place(context: Context, anchor: Int) {
        val current = _game.value ?: return
        // Turning away finished games and illegal anchors here keeps BikesGame.place from
        // throwing.
        if (current.over || current.won || !current.canPlace(anchor)) return
        val placed = current.place(anchor)
        _game.value = placed.game
        if (placed.cleared.isNotEmpty()) {
            // The serial rises with each clear, so two clears with equal contents still differ.
            _clear.value = Clear(
                ++clearSerial, placed.cleared, placed.clearedYellow,
                placed.game.streak, placed.multiplier, placed.scored
            )
        }
        prefs(context).edit().putString(KEY_GAME, placed.game.serialise()).apply()
        if (placed.game.over || placed.game.won) bankResult(context, placed.game)
    }

    @Synchronized
    fun newRide(context: Context) {
        val abandoning = _game.value
        // An unfinished run that is being abandoned still counts toward best, using its remaining
        // count.
        if (abandoning != null && !resultBanked) bankResult(context, abandoning)
        val fresh = BikesGame.deal()
        _game.value = fresh
        resultBanked = false
        val now = _career.value
        _career.value = now.copy(ride = now.ride + 1)
        prefs(context).edit().putString(KEY_GAME, fresh.serialise()).apply()
        writeCareer(context, _career.value)
    }

    private fun bankResult(context: Context, g: BikesGame) {
        if (resultBanked) return
        resultBanked = true
        val now = _career.value
        // Best keeps the lowest remaining count, and Int.MAX_VALUE lets the first result win. For
        // example, with no best, remaining 120 gives best 120; a later win at 0 sets best to 0 and
        // adds one to wins.
        _career.value = now.copy(
            best = minOf(now.best ?: Int.MAX_VALUE, g.remaining),
            wins = now.wins + if (g.won) 1 else 0
        )
        writeCareer(context, _career.value)
    }

    private fun readCareer(context: Context): Career {
        val prefs = prefs(context)
        return Career(
            ride = prefs.getInt(KEY_RIDE, 1),
            best = prefs.getInt(KEY_BEST, -1).takeIf { it >= 0 },
            wins = prefs.getInt(KEY_WINS, 0)
        )
    }

    private fun writeCareer(context: Context, c: Career) {
        prefs(context).edit()
            .putInt(KEY_RIDE, c.ride)
            .putInt(KEY_BEST, c.best ?: -1)
            .putInt(KEY_WINS, c.wins)
            .apply()
    }

    fun introSeen(context: Context): Boolean = prefs(context).getBoolean(KEY_INTRO, false)
    fun markIntroSeen(context: Context) { prefs(context).edit().putBoolean(KEY_INTRO, true).apply() }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
