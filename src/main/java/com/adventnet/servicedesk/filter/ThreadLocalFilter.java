/*
 * Sets up the per-request account context for servlet requests and turns away requests for
 * accounts the user may not reach. For top-level REQUEST dispatches, and for any dispatch that
 * carries a servlet error exception, doFilter works out an account id from request parameters, the
 * session and the MSPSQLGenerator and MSPXMLConfig lookups, checks that it is numeric, and then
 * calls setThreadLocalMap to publish a map into MSPThreadLocal. The authorization check runs after
 * that and reads the map's key "14". This work happens only when isMSPOrSCP is true; otherwise the
 * chain just runs. A failed check or any exception clears the thread local and forwards to
 * /jsp/AuthError.jsp without running the chain, while success may save the ids into the session,
 * run the chain and remove the thread local in a finally block.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.util.MSPXMLConfig;
import com.adventnet.servicedesk.utils.AccountDisplay;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This filter verifies if the user has access over the account requested and sets up the MSP thread local values for the request.
 *
 */
public class ThreadLocalFilter implements Filter {
    /**
     * Filter initialization
     *
     * @param filterConfig
     * @throws javax.servlet.ServletException
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }
       private static final String CLASS_NAME = ThreadLocalFilter.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * The doFilter method of the Filter is called by the container every time a request/response pair is passed through the chain due to a
     * client request for a resource at the end of the chain.
     *
     * @param req Request to process
     * @param res Response to process
     * @param chain Filter chain to pass the request and response pair to
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        // Forward, include and async dispatches skip both the setup and the final removal, so the
        // map set for the outer request stays in place while they run.
        boolean shouldProcess = DispatcherType.REQUEST.equals(req.getDispatcherType()) || req.getAttribute("javax.servlet.error.exception") != null;
        if (shouldProcess) {
            try {
                if (ServiceDeskUtil.isMSPOrSCP())//initialized only for of type MSP or SCP products 
                {
                    HttpServletRequest request = (HttpServletRequest) req;
                    String servletName = request.getServletPath();
                    // Keeps the last path segment together with its leading slash, so
                    // "/jsp/WorkOrder.do" becomes "/WorkOrder.do"; this value is passed to every
                    // generator and config lookup below.
                    if (servletName.indexOf("/") != -1) {//get servlet name from the servlet path
                        servletName = servletName.substring(servletName.lastIndexOf("/"));
                    }
                    request.setAttribute("ALLACCOUNTS_ACCOUNTID", 0);
                    String accountId;
                    // Order of precedence is the request parameter, then the session attribute,
                    // then a default of "1" when isIT360 is set and "0" otherwise. An empty
                    // parameter is non-null, so the session is not consulted and the default
                    // applies.
                    String persistentAccountId = request.getParameter("persistentAccountId");
                    if (persistentAccountId == null) {
                        persistentAccountId = (String) request.getSession().getAttribute("persistentAccountId");
                    }
                    if (persistentAccountId == null || persistentAccountId.equals("")) {//Initializing the persistent account to 0 or 1 for the first login
                        persistentAccountId = ServiceDeskUtil.isIT360 ? "1":"0";
                    }

                    // An account manager who would land on account 0 is moved to their own
                    // requester account. getLoggedInUserCredentials is tested first, so the role
                    // lookup runs only for a logged-in user.
                    if ("0".equals(persistentAccountId) && ServiceDeskUtil.getInstance().getLoggedInUserCredentials() != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                        persistentAccountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
                    }
                    accountId = persistentAccountId;
                    // A null sattribute means this servlet has no account attribute of its own,
                    // and accountId stays equal to the persistent id.
                    Map paramMap = MSPSQLGenerator.getParamMap(servletName, request);
                    logger.log(Level.FINE,"The paramMap obtained is: {0}", paramMap);
                    String sattribute = MSPSQLGenerator.getSessionAttribute(servletName, paramMap);
                    String persistValue = request.getParameter("persistAccountID");
                    boolean persistAccId = true;
                    // Persisting defaults to true; Boolean.valueOf gives false for any value other
                    // than a case-insensitive "true".
                    if (persistValue != null) {
                        persistAccId = Boolean.valueOf(persistValue);
                    }
                    if (sattribute != null) {
                        // The servlet's own account is taken from the parameter named by
                        // sattribute, then from the MSPXMLConfig account display, then from the
                        // session attribute, and finally falls back to "0"; the literal string
                        // "null" also becomes "0".
                        accountId = request.getParameter(sattribute);
                        if (accountId == null) {
                            Map paramsMap = MSPXMLConfig.getParamsMap(servletName, request);
                            AccountDisplay acdisp = MSPXMLConfig.getAccountDisplay(servletName, paramsMap, request);
                            if (acdisp != null) {
                                accountId = acdisp.getAccountId().toString();
                            }
                        }
                        if (accountId == null) {
                            accountId = (String) request.getSession().getAttribute(sattribute);
                        }

                        if (accountId == null || "null".equals(accountId)) {
                            accountId = "0";
                        }
                        // Written before validation and authorization; both failure branches below
                        // remove it again, so a rejected id does not stay in the session.
                        if (persistAccId) {
                        	logger.log(Level.FINE, "The setting attribute in seesion : {0}",sattribute);
                            request.getSession().setAttribute(sattribute, accountId);
                           
                        }
                        logger.log(Level.FINE, "The seesion attribute from generator: {0}",sattribute);
                    }

                    // Under an SCP license every request runs as account 0 with persisting forced
                    // on, overriding the values chosen above; account 0 also skips the
                    // authorization test.
                    if (ServiceDeskUtil.isSCPLicense()) {
                        accountId = "0";
                        persistentAccountId = "0";
                        persistAccId = true;
                    }
                    // A non-numeric id is rejected here because setThreadLocalMap and the
                    // authorization test both call Long.valueOf on it.
                    if (!isValidAccountId(accountId)) {
                        logger.log(Level.INFO, "Invalid account {0} requested by user {1}", new Object[]{accountId, ServiceDeskUtil.getInstance().getUserId()});
                        request.setAttribute("module", "AuthError");
                        MSPThreadLocal.remove();
                        if (sattribute != null) {
                            request.getSession().removeAttribute(sattribute);
                        }
                        request.getRequestDispatcher("/jsp/AuthError.jsp").forward(req, res);
                        return;
                    }
                    // Must come before the authorization test, which reads key "14" from the map
                    // this call publishes.
                    setThreadLocalMap(accountId, servletName, paramMap, request);

                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    // Access is denied when userId is set, the account is not 0, and one of two
                    // cases holds. The first is a Technician whose map entry "14" is not true,
                    // whose servlet is not site-restricted and who is not authorized for the
                    // account. The second is a Requester whose own account differs from accountId
                    // and for whom the servlet is not requester-accessible or the user is not an
                    // MSP requester.
                    String userType = ServiceDeskUtil.getInstance().getUserType();

                    //Checking if the user is authorized for the account
                    if (userId != null && !accountId.equals("0") && (((userType.equals("Technician"))
                            && (!MSPThreadLocal.get().get("14").equals(true))
                            && (!MSPSQLGenerator.isSiteRestricted(servletName, paramMap)) && (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)))
                            || (userType.equals("Requester") && ((!MSPSQLGenerator.isRequesterAccessible(servletName, paramMap) || !(MSPDeskUtil.getInstance().isMSPRequester(userId)))
                            && !Long.valueOf(accountId).equals(AccountUtil.getInstance().getRequesterAccount(userId)))))) {
                        RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
                        logger.log(Level.INFO, "User {0} is not authorized for account {1}", new Object[]{ServiceDeskUtil.getInstance().getUserId(), accountId});
                        logger.log(Level.INFO, "userType : {0}", userType);
                        logger.log(Level.FINE,"MSPThreadLocal.get() : {0}",MSPThreadLocal.get());
                        logger.log(Level.FINE,"isSiteRestricted : {0}", MSPSQLGenerator.isSiteRestricted(servletName, paramMap));
                        logger.log(Level.FINE, "isUserAuthorizedForAccount : {0}", AccountUtil.getInstance().isUserAuthorizedForAccount(accountId));
                        logger.log(Level.FINE, "requesterAccount : {0}", AccountUtil.getInstance().getRequesterAccount(userId));
                            
                        

                        request.setAttribute("module", "AuthError");
                        MSPThreadLocal.remove();
                        if (sattribute != null) request.getSession().removeAttribute(sattribute);//if the user is not authorized, then removing that session attribute which would have been set in the above lines
                        dispatch.forward(req, res);
                        return;
                    }
                    // Reached only after every check passes. Storing persistentAccountId lets the
                    // next request that has no parameter pick it up from the session lookup above.
                    if (persistAccId) {
                        HttpSession session = request.getSession();
                        if (sattribute != null && accountId != null) {
                            session.setAttribute(sattribute, accountId);
                        }
                        session.setAttribute("persistentAccountId", persistentAccountId);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a NumberFormatException from Long.valueOf, ends at the
                // error page instead of letting the request continue without a thread-local map.
                e.printStackTrace();
                MSPThreadLocal.remove();
                req.getRequestDispatcher("/jsp/AuthError.jsp").forward(req, res);
                return;
            }
        }

        // The chain runs inside try so the map is removed even when a later filter or servlet
        // throws; container threads are pooled and would otherwise carry one request's account
        // into the next.
        try {
            chain.doFilter(req, res);
        } finally {
            if (shouldProcess) {
                //Removing the ThreadLocal to avoid memory leaks.
                MSPThreadLocal.remove();
            }
        }
    }
    /**
     * Destroy method for this filter
     */
    public void destroy() {
    }

    /**
     * Accepts any string that Long.parseLong accepts, including negative values such as "-5";
     * null, "" and "12a" all return false.
     */
    private static boolean isValidAccountId(String accountId) {
        if (accountId == null) {
            return false;
        }
        try {
            Long.parseLong(accountId);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Set the values to the ThreadLocalMap
     *
     * @param accountId The accountID of the request
     * @param servletName the name of the servlet that is invoked
     * @param paramMap Map that contains the query details
     * @param req HttpServletRequest request
     * @throws java.lang.Exception
     */
    public static void setThreadLocalMap(String accountId, String servletName, Map paramMap, HttpServletRequest req) throws Exception {
        // An inactive account falls back to 0, and an id already held in AccountThreadLocal
        // overrides both that and the argument. Long.valueOf throws for a non-numeric id, so
        // callers must pass a numeric one.
        if (AccountUtil.getInstance().getInActiveAccountList().contains(Long.valueOf(accountId))) {
            accountId = "0";
        }
        if (AccountThreadLocal.getAccountId() != null) {
            accountId = AccountThreadLocal.getAccountId().toString();
        }

        // Entries stored: "1" account id, "10" servlet name, "11" SDAdmin role flag, "12"
        // paramMap, "13" ids of the user's readable accounts, "14" view-all flag, "15" raw
        // request, "16" user id, "17" SDRequestWrapper.
        HashMap map = new HashMap();
        map.put("16",ServiceDeskUtil.getInstance().getUserId());
        map.put("1",accountId);
        map.put("10",servletName);
        map.put("11",ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
        map.put("12",paramMap);
        map.put("13", new ArrayList(AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).keySet()));
        // View-all starts true for anyone who is not a requester. A user who is not in the
        // container's SDAdmin role loses it by holding any of the four scoped view roles, so a
        // technician with ViewQueueReq ends with false.
        boolean viewAll = !ServiceDeskUtil.getInstance().isLoggedInUserRequester();
        if (viewAll && !req.isUserInRole("SDAdmin")) { //To avoid viewing the response of all accounts
            String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
            for (int i = 0; i < viewScope.length; i++) {
                viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
            }
        }
        map.put( "14",viewAll );
        map.put("15",req);
        map.put("17",new SDRequestWrapper(req));

        //Set the map in the ThreadLocal
        MSPThreadLocal.set(map);
    }

    private FilterConfig filterConfig = null;
}
