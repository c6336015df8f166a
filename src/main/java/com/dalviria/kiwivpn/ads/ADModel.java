/*
 * Holds the parsed app-list response: a status string and a list of entries, each with a name,
 * link and icon.
 */
package com.dalviria.kiwivpn.ads;

import java.util.ArrayList;

public class ADModel
{
        public String status;
        public ArrayList<Content> content = new ArrayList<>();

        public class Content
        {
            public String app_name;
            public String app_link;
            public String app_icon;
        }
}
