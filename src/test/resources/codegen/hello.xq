declare variable $who external;
<greeting>{ concat("Hello ", $who) }</greeting>
