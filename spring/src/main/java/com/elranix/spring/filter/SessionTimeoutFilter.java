/*
 * Servlet filter that enforces session idle timeouts against its own last-access timestamp, stored
 * as a session attribute. On each request it reads or seeds that timestamp. It invalidates the
 * session if the timeout has passed and otherwise refreshes the timestamp, then flags the request
 * and passes it down the chain.
 */
package com.elranix.spring.filter;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionTimeoutFilter implements Filter
{

    private static final String SESSION_LAST_ACCESS_IDENTIFIER = "x_SESSION_LAST_ACCESS_IDENTIFIER";
    private static final String IS_SESSION_TIMEOUT_RESETER = "x_IS_SESSION_TIMEOUT_RESETER";

    @Override
    public void init(FilterConfig fc) throws ServletException
    {
        //Do nothing
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
    {
        System.out.println("SessionTimeoutFilter - begin");
        HttpServletRequest req = (HttpServletRequest) request;
        // Passing false means no session is created here; requests without one skip the timeout
        // check.
        HttpSession session = req.getSession(false);

        if (null != session)
        {
            Date realLastAccessDate = (Date) session.getAttribute(SESSION_LAST_ACCESS_IDENTIFIER);
            if (realLastAccessDate == null)
            {
                // A session seen for the first time is stamped with now, so it cannot expire on
                // this request.
                realLastAccessDate = new Date();
                session.setAttribute(SESSION_LAST_ACCESS_IDENTIFIER, realLastAccessDate);

            }
            // A session that has been idle longer than its timeout ends; any other is seen now.
            if (session.getMaxInactiveInterval() > 0
                    && new Date(realLastAccessDate.getTime() + session.getMaxInactiveInterval() * 1000L).before(new Date()))
            {
                // The check is skipped for a zero or negative interval, so such sessions never end
                // here. Seconds are multiplied by 1000L so the sum stays in long, e.g. 1800 s adds
                // 1,800,000 ms to the stamp.
                session.invalidate();
                session = null;
            }
            else
            {
                session.setAttribute(SESSION_LAST_ACCESS_IDENTIFIER, new Date());
            }
        }

        request.setAttribute(IS_SESSION_TIMEOUT_RESETER, false);
        filterChain.doFilter(request, response);
        System.out.println("SessionTimeoutFilter - end");

    }

    @Override
    public void destroy()
    {
    }

}
