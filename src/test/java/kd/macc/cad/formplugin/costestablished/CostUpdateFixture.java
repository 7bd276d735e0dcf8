package kd.macc.cad.formplugin.costestablished;

import kd.bos.host.HostRunner;
import kd.macc.cad.formplugin.Fixtures;

/** Runs a cost update plug-in on the rows of costupdate.json, with the input's own keys and rows on top. */
final class CostUpdateFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        return Fixtures.run("/costupdate.json", "kd.macc.cad.formplugin.costestablished." + plugin, input);
    }

    private CostUpdateFixture() {
    }
}
