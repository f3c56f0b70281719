package pl.veldatro.przystanek.data

/** Zgłoszenie punktu; sentMs pozostaje null, dopóki nie zostanie wysłane. */
data class Submission(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val drCategory: String,
    val name: String,
    val createdMs: Long,
    val sentMs: Long?,
)
