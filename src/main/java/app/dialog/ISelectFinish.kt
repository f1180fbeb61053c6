package app.dialog

/** Told when a selection popup has finished its change. */
interface ISelectFinish {
    fun onSelectFinish()
}
