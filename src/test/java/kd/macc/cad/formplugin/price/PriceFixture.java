package kd.macc.cad.formplugin.price;

import kd.bos.host.HostRunner;
import kd.macc.cad.formplugin.Fixtures;

/** Runs a price plug-in on the rows of price.json, with the input's own keys and rows on top. */
final class PriceFixture {

    static HostRunner run(String plugin, String input) throws Exception {
        return Fixtures.run("/price.json", "kd.macc.cad.formplugin.price." + plugin, input);
    }

    private PriceFixture() {
    }
}
