package online.evveno.peps

/** Un échantillon de poids au format unifié. */
data class HcWeight(
    val id: String,
    val time: Long,     // epoch ms
    val offsetSec: Int, // décalage horaire (secondes), sinon 0
    val kg: Double,
)
