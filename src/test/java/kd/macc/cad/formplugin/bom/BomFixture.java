package kd.macc.cad.formplugin.bom;

import kd.bos.host.HostRunner;
import kd.macc.cad.formplugin.Fixtures;

/** Runs a BOM plug-in on the rows of bom.json, with the input's own keys and rows on top. */
final class BomFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        return Fixtures.run("/bom.json", "kd.macc.cad.formplugin.bom." + plugin, input);
    }

    private BomFixture() {
    }
}
