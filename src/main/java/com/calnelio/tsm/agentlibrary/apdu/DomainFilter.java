package com.calnelio.tsm.agentlibrary.apdu;

import android.net.Uri;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

public class DomainFilter {
    private static final Logger LOG =
        LogManager.getLogger(DomainFilter.class);

    /**
     * Check if a given url is allowed by the filter.
     * The url is allowed if its scheme matches the scheme of one of the allowedUrls
     * and its host is that entry's host or a subdomain of it.
     * If allowedUrls is null or empty, any url is considered as allowed.
     * @param url            The url to check
     * @param allowedUrls    The array of allowed urls
     * @param useDefaultUrl  If true and input Url is empty, use the default connection url
     * @return true if the given url is allowed
     */
    public static boolean isUrlAllowed(
            final String url,
            final String[] allowedUrls,
            boolean    useDefaultUrl)  {

        boolean allowed = false;
        
        AgentConfig config = SessionState.getInstance().config;

        LOG.debug("DomainFilter -> Input Url : " + url);

        if (allowedUrls == null || allowedUrls.length == 0) {
            LOG.debug("DomainFilter -> No Whitelist");
            allowed = true;
        } else {
            /* Convert the input Url to URI object */
            Uri inputUrl;
            try {
                if (TextUtils.isEmpty(url) && useDefaultUrl) {
                    LOG.debug("DomainFilter -> Using default URL : " + config.getUserAgent());
                    inputUrl = Uri.parse(config.getUserAgent());
                } else {
                    inputUrl = Uri.parse(url);
                }
            } catch (NullPointerException e) {
                LOG.debug("DomainFilter -> Malformed URL (Null Pointer) " + e.getStackTrace());
                return allowed;
            } catch (Exception e) {
                LOG.debug("DomainFilter -> Malformed URL " + e.getStackTrace());
                return allowed;
            }

            String inputHost   = inputUrl.getHost();
            String inputScheme = inputUrl.getScheme();

            LOG.debug("DomainFilter -> Scheme "  + inputScheme);
            LOG.debug("DomainFilter -> Host "    + inputHost);

            if (inputHost != null && inputScheme != null) {
                for (int i = 0; i < allowedUrls.length; i++) {
                    Uri allowedUrl;
                    try {
                        /* Convert the white list entry to URI object */
                        allowedUrl = Uri.parse(allowedUrls[i]);

                        LOG.debug("DomainFilter -> Comparing " + allowedUrls[i]);
                    } catch (Exception e) {
                        LOG.debug("DomainFilter -> Malformed URL in white list " + e.getStackTrace());
                        continue;
                    }

                    /* Check the schemes first */
                    if (inputScheme.equalsIgnoreCase(allowedUrl.getScheme())) {
                        String allowedHost = allowedUrl.getHost();

                        if (inputHost.equalsIgnoreCase(allowedHost)) {
                            LOG.debug("DomainFilter -> URL allowed");
                            allowed = true;
                            break;
                        } else {
                            int hostLength     = inputHost.length();
                            int allowedLength  = allowedHost.length();

                            /* The following checks are done in order to consider subdomains
                             * and avoid accepting bogus URL.
                             * For example, while aa.mydomain.com is accepted if mydomain.com is present in
                             * the whitelist, asdf_mydomain.com is considered bogus and refused.
                             * At last, bogus URL such as mydomain.com.evil.com are also refused.
                             */
                            if (inputHost.length() <= allowedHost.length()) {
                                LOG.debug("DomainFilter -> Input host is shorter");

                            } else if ((inputHost.charAt(hostLength - allowedLength - 1) != '.')) {
                                LOG.debug("DomainFilter -> leading char : "
                                		+ inputHost.charAt(hostLength - allowedLength - 1));


                            } else if (inputHost.substring(hostLength - allowedLength).equalsIgnoreCase(allowedHost)) {
                                LOG.debug("DomainFilter -> URL allowed");
                                allowed = true;
                                break;
                            }
                        }
                    } else {
                        LOG.debug("DomainFilter -> Scheme is different");
                    }
                }

                if (! allowed) {
                    LOG.debug("DomainFilter -> URL not allowed");
                }
            }
        }

        return allowed;
    }
}
