/*
 * Turns a 16-bit group bit mask into the list of group indices it contains, using code as the
 * table of single-bit values by position.
 */
package ble.tools.data.groups

class GroupNumbers {

    companion object {

        val code: ArrayList<Int> = arrayListOf(
            0x0001,
            0x0002,
            0x0004,
            0x0008,
            0x0010,
            0x0020,
            0x0040,
            0x0080,
            0x0100,
            0x0200,
            0x0400,
            0x0800,
            0x1000,
            0x2000,
            0x4000,
            0x8000
        )

        fun getGroups(groups: Int): ArrayList<Int> {
            val out: ArrayList<Int> = ArrayList()
            val size: Int = code.size
            for (i in 0 until size) {
                // Index i is kept when bit i is set. For example, groups = 0x0005 gives [0, 2],
                // zero gives an empty list, and bits above 15 are ignored.
                if (code[i] and groups != 0) out.add(i)
            }
            return out
        }

    }

}
