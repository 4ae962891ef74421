/*
 * Builds and reads a text payload of lamps, groups and a password. compile writes "BTX", then an
 * L{ } block and a G{ } block when they have entries, and always a P{ } block, and passes the
 * whole text through encode. parse takes text that has already been through encode and walks it
 * with the PFLAG states, adding to the same lamps and groups lists that writeLamp and writeGroup
 * fill. test runs encode on its input and checks for the prefix.
 */
package ble.tools.view.settings

class QRBData {
    var lamps:ArrayList<ilamp> = ArrayList();
    var groups:ArrayList<igroup> = ArrayList();
    var pass:String = "";
    /**
     * Character i of the text is combined with key[i % klen], so the key repeats every klen
     * characters.
     */
    val key = intArrayOf(
            0, 0, 0, 0, 0, 0, 0, 0
    );
    val klen = key.size;
    fun writeLamp(MAC:String, name:String, id:Int) {
        lamps.add(ilamp(MAC, name, id));
    };
    fun writeGroup(id:String, name:String) {
        groups.add(igroup(id, name));
    };
    fun writePass(password:String) {
        this.pass = password;
    };
    /**
     * With one lamp (id 3, MAC "AA", name "Hall") and pass "x", the text before encoding is
     * "BTXL{\n3-AA-Hall\n}\nP{x}\n".
     */
    fun compile(): String {
        var out = "BTX";
        if(lamps.isNotEmpty()) {
            out += "L{\n";
            for(l in lamps) {
                // parse splits a lamp line at its first two '-', so the id and MAC must not
                // contain '-'.
                out += "${l.id}-${l.MAC}-${l.name}\n";
            }
            out += "}\n";
        }
        if(groups.isNotEmpty()) {
            out += "G{\n";
            for(g in groups) {
                out += "${g.id}-${g.name}\n";
            }
            out += "}\n";
        }
        // Written even when pass is empty, giving "P{}\n", so the parse loop always has a block at
        // which it can finish.
        out += "P{${pass}}\n";
        return encode(out);
    };
    // XORs each character with the repeating key; applying it twice restores the input
    fun encode(input: String): String {
        var output = "";
        val length = input.length;
        for(i in 0 until length) {
            output += (input.codePointAt(i) xor (key[i % klen])).toChar()
        }
        return output;
    }
    fun test(inp: String): Boolean {
        return encode(inp).startsWith("BTX");
    }

    fun parse(inp: String) {
        // The three prefix characters are dropped without being checked; test is the place where
        // the prefix is checked.
        var input = inp.substring(3);
        var flag = PFLAG.START;
        // Caps the loop at 10000 steps, so it ends even if no state ever reaches COMPLEATE.
        var maxIteration = 0;
        while(flag !== PFLAG.COMPLEATE) {
            maxIteration += 1;
            if(maxIteration > 10000) {
                break;
            }
            when(flag) {
                PFLAG.START -> {
                    flag = PFLAG.DETECT;
                }
                PFLAG.DETECT -> {
                    // The break leaves the outer while, which ends parsing.
                    if(input.length < 2) break;
                    var sub = input.substring(0, 2);
                    flag = when(sub) {
                        "G{" -> PFLAG.READ_G;
                        "L{" -> PFLAG.READ_L;
                        "P{" -> PFLAG.READ_P;
                        else -> PFLAG.COMPLEATE;
                    };
                    // "P{" is not followed by a newline, the other blocks' markers are.
                    input = input.substring(if (flag === PFLAG.READ_P) 2 else 3);
                }
                PFLAG.READ_G -> {
                    while(flag === PFLAG.READ_G) {
                        // For "5-Kitchen\n}\n" this gives id "5" and name "Kitchen", and leaves
                        // "}\n", which closes the block.
                        var sepIndex = input.indexOf("-");
                        var endIndex = input.indexOf("\n");
                        var id: String = input.substring(0, sepIndex);
                        var name: String = input.substring(sepIndex + 1, endIndex);
                        groups.add(igroup(id, name));
                        input = input.substring(endIndex + 1);
                        if(input.startsWith("}")) {
                            // Drops both "}" and the newline after it.
                            input = input.substring(2);
                            flag = PFLAG.DETECT;
                            break;
                        }
                    }
                }
                PFLAG.READ_L -> {
                    while(flag === PFLAG.READ_L) {
                        // For "3-AA-Hall\n" this gives id 3, MAC "AA" and name "Hall". toInt
                        // throws NumberFormatException if the id is not a number.
                        var sepIndex = input.indexOf("-");
                        var id: String = input.substring(0, sepIndex);
                        var rest: String = input.substring(sepIndex + 1);
                        var macEnd = rest.indexOf("-");
                        var endIndex = rest.indexOf("\n");
                        var mac: String = rest.substring(0, macEnd);
                        var name: String = rest.substring(macEnd + 1, endIndex);
                        lamps.add(ilamp(mac, name, id.toInt()));
                        input = rest.substring(endIndex + 1);
                        if(input.startsWith("}")) {
                            input = input.substring(2);
                            flag = PFLAG.DETECT;
                            break;
                        }
                    }
                }
                PFLAG.READ_P -> {
                    while(flag === PFLAG.READ_P) {
                        // For "x}\n" the password becomes "x". The '}' is kept so that the check
                        // below matches it.
                        var endIndex = input.indexOf("}");
                        var s = input.substring(0, endIndex);
                        pass = s;
                        input = input.substring(endIndex);
                        if(input.startsWith("}")) {
                            input = input.substring(2);
                            flag = PFLAG.COMPLEATE;
                            // Text left after the password block goes back to DETECT instead of
                            // ending the parse.
                            if(input.length != 0) flag = PFLAG.DETECT;
                            break;
                        }
                    }
                }
                else -> {}
            }
        }
    }
    enum class PFLAG {START, DETECT, READ_G, READ_L, READ_P, COMPLEATE };
    /**
     * The field order here is MAC, name, id, while the text order is id-MAC-name.
     */
    data class ilamp (
            val MAC: String,
            val name: String,
            val id: Int
    );
    data class igroup (
            val id: String,
            val name: String
    )
}
