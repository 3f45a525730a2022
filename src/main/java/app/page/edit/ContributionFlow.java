package app.page.edit;

/** One contribution to a page, sent from the page's contribution screen. */
class ContributionFlow {
    final LocationDetailFragment fragment;

    ContributionFlow(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }
}
