CF.setJoin("s2", "one");
