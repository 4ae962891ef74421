package ble.tools.data.redesign

import androidx.room.Embedded
import androidx.room.Relation

/**
 * In this case one SceneLamp can have only one Lamp
 * but a list of SceneLamps is needed to find all lamps belonging to one scene
 */
class SceneLampsWithLamps {

    //Embedded and relations may only be used in Room implementations
    @Embedded
    var sceneLamp: SceneLamp? = null

    /**
     * Joins SceneLamp.lamp against Lamp.id.
     */
    @Relation(parentColumn = "lamp", entityColumn = "id")
    var lamps: List<Lamp>? = null
}
