/*
 * Turns a fetched JSON lookup result into yes-or-no answers for the proxy flag and the country
 * whitelist, and tests the address exception list and country switching. Each answer reads its
 * switch from CacheConf at call time.
 */
package cord.chronantivpn.hu.checker;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.fetcher.JsonFetcher;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.createconf.CacheConf;

public class VPNChecker {

    private final JsonFetcher jsonFetcher;
    private final IPChecker ipChecker;

    public VPNChecker(final Main main) {
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (ipChecker = main.getIPChecker()) == null) {
            throw new NullPointerException("VPNChecker class failed to load!");
        }
    }

    public String getIsoCode(final JsonObject json, final String address) {
        // The result is looked up under the address key, as in checkVPN.
        return jsonFetcher.getResult(json, address, "isocode");
    }

    public boolean checkException(final String address) {
        // An exact string match against the Exception.Addresses list.
        return CacheConf.EXCEPTION.contains(address);
    }

    /**
     * As IPChecker.checkCHANGE, for the country; an unknown country is neither stored nor compared.
     */
    public boolean checkCHANGE(final String iso, final String name, final String uuid) {
        return CacheConf.SWITCH_ISOCODE && !jsonFetcher.checkUnknown(iso, true) && ipChecker.checkChange(name, uuid, "Isocode", iso);
    }

    /**
     * checkJson is false when the value matches, so a "yes" proxy flag gives true here.
     */
    public boolean checkVPN(final JsonObject json, final String address) {
        return !jsonFetcher.checkJson(json, new String[]{address, "proxy"}, new String[]{"yes"}, true);
    }

    public boolean checkCOUNTRY(final String iso) {
        // True means the country is not whitelisted. For example, with Isocode ["HU"] and the
        // check on, "US" gives true. With the check off, this is always false.
        return CacheConf.ISOCODE_CHECK && !CacheConf.ISOCODE.contains(iso);
    }
}
