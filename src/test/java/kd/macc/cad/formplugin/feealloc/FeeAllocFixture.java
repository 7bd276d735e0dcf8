package kd.macc.cad.formplugin.feealloc;

import kd.bos.host.HostRunner;
import kd.macc.cad.formplugin.Fixtures;

/** Runs a fee allocation plug-in on the rows of feealloc.json, with the input's own keys and rows on top. */
final class FeeAllocFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        return Fixtures.run("/feealloc.json", "kd.macc.cad.formplugin.feealloc." + plugin, input);
    }

    private FeeAllocFixture() {
    }
}
