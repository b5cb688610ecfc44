CF.getJoin("s2", function (join, value) {
    CF.setJoin(join, value + ", two");
});
